package net.za.pwnconsulting.javaconfig.utils.encryption;

import java.nio.charset.StandardCharsets;

import net.za.pwnconsulting.javaconfig.beans.ReflectionBean;

/**
 * A Simple RC4 encryption implementation
 */
public class RC4Encryption implements Encryption, ReflectionBean
{
    private short[] mKey;
    private short[] mOrgKey;
    private String mName;

    /**
     * Constructor - initialises various stuff
     */
    public RC4Encryption ()
    {
        mKey = new short[256];
        mOrgKey = new short[256];    
    }

    /**
     * Encrypt the string: its UTF-8 bytes, as two hex digits each
     * @param pString The string we wish to encrypt
     * @return The encrypted string
     * @throws EncryptionException When our state isn't kosher
     */
    public String encryptData (String pString) throws EncryptionException
    {
        if (pString == null)
        {
            throw new EncryptionException ("No data specified for encryption");
        }
        reset ();
        StringBuffer vResult = new StringBuffer ();
        short vX = 0;
        short vY = 0;
        short vT = 0;
        byte[] vData = pString.getBytes (StandardCharsets.UTF_8);
        for (int vZ=0; vZ<vData.length; vZ++)
        {
            vX = (short)((vX + 1) & 0xFF);
            vY = (short)((vY + mKey[vX]) & 0xFF);
            vT = mKey[vX];
            mKey[vX] = mKey[vY];
            mKey[vY] = vT;
            vT = (short)((mKey[vX] + mKey[vY]) & 0xFF);
            int vEncodedByte = ((vData[vZ] & 0xFF) ^ mKey[vT]);
            if (Integer.toHexString (vEncodedByte).length () < 2)
            {
                vResult.append ("0");
            }
            vResult.append (Integer.toHexString (vEncodedByte).toUpperCase ());
        }
        return vResult.toString ();
    }

    /**
     * Encrypt the byte array
     * @param pData The byte stream to encrypt
     * @return The encrypted bytes
     * @throws EncryptionException When our state isn't kosher
     */
    public byte[] encryptData (byte[] pData) throws EncryptionException
    {
        if (pData == null)
        {
            throw new EncryptionException ("No data specified for encryption");
        }
        reset ();
        short vX = 0;
        short vY = 0;
        short vT = 0;
        byte[] vResult = new byte[pData.length];
        for (int vZ=0; vZ<pData.length; vZ++)
        {
            vX = (short)((vX + 1) & 0xFF);
            vY = (short)((vY + mKey[vX]) & 0xFF);
            vT = mKey[vX];
            mKey[vX] = mKey[vY];
            mKey[vY] = vT;
            vT = (short)((mKey[vX] + mKey[vY]) & 0xFF);
            vResult[vZ] = (byte)(pData[vZ] ^ mKey[vT]);
        }
        return vResult;
    }

    /**
     * Decrypt the previously encoded string (i.e. an encoded string only!)
     *
     * @param pString The String we like to decode
     * @return The decoded string
     * @throws EncryptionException When our state isn't kosher
     */
    public String decryptData (String pString) throws EncryptionException
    {
        if (pString == null)
        {
            throw new EncryptionException ("No data specified for decryption");
        }
        reset ();
        byte[] vResult = new byte[pString.length () / 2];
        short vX = 0;
        short vY = 0;
        short vT = 0;
        for (int vZ=0; vZ<pString.length (); vZ = vZ + 2)
        {
            vX = (short)((vX + 1) & 0xFF);
            vY = (short)((vY + mKey[vX]) & 0xFF);
            vT = mKey[vX];
            mKey[vX] = mKey[vY];
            mKey[vY] = vT;
            vT = (short)((mKey[vX] + mKey[vY]) & 0xFF);
            int vByte = Integer.parseInt (pString.substring (vZ, vZ + 2), 16);
            vResult[vZ / 2] = (byte)(vByte ^ mKey[vT]);
        }
        return new String (vResult, StandardCharsets.UTF_8);
    }

    /**
     * Decrypt the byte array
     * @param pData The byte stream to decrypt
     * @return The decrypted bytes
     * @throws EncryptionException When our state isn't kosher
     */
    public byte[] decryptData (byte[] pData) throws EncryptionException
    {
        if (pData == null)
        {
            throw new EncryptionException ("No data specified for decryption");
        }
        reset ();
        short vX = 0;
        short vY = 0;
        short vT = 0;
        byte[] vResult = new byte[pData.length];
        for (int vZ=0; vZ<pData.length; vZ++)
        {
            vX = (short)((vX + 1) & 0xFF);
            vY = (short)((vY + mKey[vX]) & 0xFF);
            vT = mKey[vX];
            mKey[vX] = mKey[vY];
            mKey[vY] = vT;
            vT = (short)((mKey[vX] + mKey[vY]) & 0xFF);
            vResult[vZ] = (byte)(pData[vZ] ^ mKey[vT]);
        }
        return vResult;
    }

    /**
     * Take the key specified off pKey and use it initialise the RC4 machine.
     * This also stores the initialised state for later resets.
     * @param pKey The key we like to use
     * @throws EncryptionException We did not get a key...
     */
    public void init (String pKey) throws EncryptionException
    {
        short vX = 0;
        short vT = 0;
        short vXKey[] = new short[256];
        if ((pKey == null) || (pKey.length () <= 0))
        {
            throw new EncryptionException ("Key not specified");
        }

        // Load the key and state stuff up
        for (vX=0; vX<256; vX++)
        {
            mKey[vX] = vX;
            vXKey[vX] = (short)(pKey.charAt (vX % pKey.length ()));
        }

        vT = 0;
        for (vX=0; vX<256; vX++)
        {
            vT = (short)((vT + mKey[vX] + vXKey[vX]) & 0xFF);
            // Swap mKey[vT] with mKey[vX]
            short vTemp = mKey[vX];
            mKey[vX] = mKey[vT];
            mKey[vT] = vTemp;
        }

        // Store the state in the Original Key
        for (vX=0; vX<256; vX++)
        {
            mOrgKey[vX] = mKey[vX];
        }
    }

    /**
     * Reset the key to a virgin state
     */
    public void reset ()
    {
        System.arraycopy (mOrgKey, 0, mKey, 0, 256);
    }

    /**
     * ReflectionBean Interface
     * Set the name of this instance
     * @param pName The name we like to give this instance
     */
    public void setName (String pName)
    {
        mName = pName;
    }

    /**
     * ReflectionBean Interface
     * Get the name of this instance
     * @return The name given to this instance
     */
    public String getName ()
    {
        return mName;
    }
}
