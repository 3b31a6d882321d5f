package com.dortaria.diffusion.utils;

/**
 * Miscellaneous escaping utility methods.
 */
public final class EscapeChars {

  private EscapeChars() {
    // Only static methods
  }

  /**
   * Percent-encodes a single character as {@code %} followed by its
   * hexadecimal code, using at least two upper-case digits.
   *
   * @param ch
   *          The character to encode.
   * @return Returns the encoded character or character sequence.
   */
  public static CharSequence urlEncode(char ch) {
    // For example, ' ' gives "%20", and a character above 0xFF gives more digits: U+20AC gives
    // "%20AC".
    return String.format("%%%02X", Integer.valueOf(ch));
  }

}
