package com.dortaria.diffusion.security;

/**
 * Encrypts and decrypts licence keys using XXTea with a hard-coded key; the
 * encrypted form is Base64 encoded.
 * 
 */
public class CryptoFactory {

    /**
     * Key value used to encrypt the licence key.
     */
    private static final String COPYRIGHT = "<LICENSE_ENCRYPTION_KEY>";

    /**
     * Decrypts a Base64 encoded, XXTea encrypted licence key.
     */
    public static final String decryptLicenseKey(final String key) {
        return new String(XXtea.decrypt(Base64.decode(key.getBytes()),
            COPYRIGHT.getBytes()));
    }

    /**
     * Encrypts a licence key with XXTea and Base64 encodes the result.
     */
    public static final String encryptLicenseKey(final String key) {
        return new String(Base64.encode(XXtea.encrypt(key.getBytes(),
            COPYRIGHT.getBytes())));
    }
}
