package com.dortaria.diffusion.security;

import com.dortaria.diffusion.content.encoding.Encrypter;
import com.dortaria.diffusion.content.encoding.XXTEA;
import com.dortaria.diffusion.utils.utf8.CharsetUtils;

/**
 * Convenience factory for producing and managing crypto services.
 *
 */
public class CryptoFactory {

    /**
     * Well known key.
     */
    private static final int[] WELL_KNOWN_KEY =
        XXTEA.toKey(CharsetUtils.stringToBytesUTF8("Copyright"));

    /** The encrypter used. **/
    private static final Encrypter ENCRYPTER =
            new XXTEA(CryptoFactory.WELL_KNOWN_KEY);

    /**
     * De-crypts a key using the standard/default/obfuscation-only XXTea (well known) key.
     *
     * @param pvKey the key to de-crypt
     * @return      the de-crypted key (in UTF-8)
     */
    public static final String
            decryptKey(
                      String pvKey) {
        // Reverses encryptKey: the Base64 text is decoded, decrypted with the same fixed key, then
        // read as UTF-8. Only output from encryptKey comes back as the original text.
        return CharsetUtils.bytesUTF8ToString(
                ENCRYPTER.decrypt(Base64.decode(pvKey)));
    }

    /**
     * Encrypts the key using the standard/default/obfuscation-only XXTea (well known) key.
     *
     * @param pvKey the key to encrypt
     * @return      the encrypted key, Base64 encoded
     */
    public static final String
            encryptKey(
                    String pvKey) {
        // The UTF-8 bytes are encrypted with the fixed well known key and then Base64 encoded, so
        // the result is plain text that decryptKey turns back into pvKey.
        return Base64.encode(ENCRYPTER.encrypt(CharsetUtils.stringToBytesUTF8(pvKey)));

    }
}
