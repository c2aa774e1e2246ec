package net.za.pwnconsulting.javaconfig.utils.encryption;

/**
 * A symmetric encryption, initialised with a key
 */
public interface Encryption
{
    /**
     * Initialise the encryption with the key
     */
    public void init (String pKey) throws EncryptionException;

    /**
     * Encrypt the string
     */
    public String encryptData (String pString) throws EncryptionException;

    /**
     * Encrypt the byte array
     */
    public byte[] encryptData (byte[] pData) throws EncryptionException;

    /**
     * Decrypt a string that encryptData gave
     */
    public String decryptData (String pString) throws EncryptionException;

    /**
     * Decrypt a byte array that encryptData gave
     */
    public byte[] decryptData (byte[] pData) throws EncryptionException;
}
