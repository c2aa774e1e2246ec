package net.za.pwnconsulting.javaconfig.utils.encryption;

/**
 * The encryption is not in a state to do what was asked
 */
public class EncryptionException extends Exception
{
    public EncryptionException (String pMessage)
    {
        super (pMessage);
    }
}
