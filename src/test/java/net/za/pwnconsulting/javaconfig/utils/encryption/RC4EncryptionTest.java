/*
 * Checks RC4Encryption: the same key gives the same upper-case hex output on every call, hex
 * output decrypts to the original string, including characters above 255, and byte arrays round
 * trip unchanged. A different key gives different output, and an empty key or null data throws
 * EncryptionException.
 */
package net.za.pwnconsulting.javaconfig.utils.encryption;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Test;

public class RC4EncryptionTest {

    @Test
    public void encryptsAndDecrypts() throws Exception {
        Encryption vRC4 = new RC4Encryption();
        // init sets the key that all later encrypt and decrypt calls use.
        vRC4.init("Key");
        // the published RC4 test vector
        assertEquals("BBF316E8D940AF0AD3", vRC4.encryptData("Plaintext"));
        // each call starts from the key's initial state
        assertEquals("BBF316E8D940AF0AD3", vRC4.encryptData("Plaintext"));
        assertEquals("Plaintext", vRC4.decryptData("BBF316E8D940AF0AD3"));
        // characters above 255 take more than one byte, each as two hex digits
        assertEquals("20 \u20AC \u00E9", vRC4.decryptData(vRC4.encryptData("20 \u20AC \u00E9")));

        // The bytes cover zero, the sign boundary 0x80 and 0xFF, so signed byte handling is
        // exercised.
        byte[] vData = { 0, 1, (byte)0x80, (byte)0xFF, 42 };
        byte[] vEncrypted = vRC4.encryptData(vData);
        assertFalse(java.util.Arrays.equals(vData, vEncrypted));
        assertArrayEquals(vData, vRC4.decryptData(vEncrypted));

        Encryption vOther = new RC4Encryption();
        vOther.init("Other key");
        assertFalse(vOther.encryptData("Plaintext").equals("BBF316E8D940AF0AD3"));
    }

    @Test
    public void missingKeyOrDataIsRefused() throws Exception {
        Encryption vRC4 = new RC4Encryption();
        try {
            // An empty key is refused; the same object can still be initialised afterwards.
            vRC4.init("");
            fail();
        } catch (EncryptionException e) {
            // expected
        }
        vRC4.init("Key");
        try {
            // The casts pick the String and byte[] overloads; both refuse null.
            vRC4.encryptData((String)null);
            fail();
        } catch (EncryptionException e) {
            // expected
        }
        try {
            vRC4.decryptData((byte[])null);
            fail();
        } catch (EncryptionException e) {
            // expected
        }
    }
}
