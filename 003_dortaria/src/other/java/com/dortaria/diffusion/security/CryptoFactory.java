/*
 * Converts keys to and from Base64-encoded XXTEA ciphertext, keyed in both directions by the same
 * fixed constant's bytes.
 */
package com.dortaria.diffusion.security;

public class CryptoFactory
{
  private static final String COPYRIGHT = "Copyright";

  /**
   * Decrypts a Base64 encoded, XXTEA encrypted key.
   */
  public static final String decryptKey(String pEncoded)
  {
    return new String(XXtea.decrypt(Base64.decode(pEncoded.getBytes()), COPYRIGHT.getBytes()));
  }
  
  public static final String encryptKey(String pDecoded)
  {
    // Reverses decryptKey's steps, so decryptKey(encryptKey(s)) yields s under one default
    // charset.
    return new String(Base64.encode(XXtea.encrypt(pDecoded.getBytes(), COPYRIGHT.getBytes())));
  }
}
