package com.dortaria.diffusion.content.encoding;

/**
 * Applies encryption to messages flowing through the system.
 *
 *
 */
public interface Encrypter {

    /**
     * Encrypt the plain text.
     * 
     * @param plainText The plain text
     * @return The encrypted text
     */
    byte [] encrypt(byte [] plainText);

    /**
     * Decrypt the cipher text.
     * 
     * @param cipherText The cipher text
     * @return The decrypted text
     */
    byte [] decrypt(byte [] cipherText);
}
