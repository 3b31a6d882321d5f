package com.dortaria.diffusion.utils.utf8;

import java.nio.charset.Charset;

/**
 * Utilities for dealing with UTF8 Strings and byte arrays.
 *
 */
public final class UTF8Utils {
    /**
     * A string representing the name for utf8 charset.
     */
    public static final String UTF8 = "UTF-8";

    /**
     * A Charset object representing the UTF-8 character set.
     */
    public static final Charset UTF8_CHARSET = Charset.forName(UTF8);


    private UTF8Utils() {}

    /**
     * Convert a string to a utf8 byte[].
     * @param s String to be converted
     * @return the UTF8 encoded byte array representing the input String
     */
    public static byte[] stringToBytesUTF8(String s) {
        // String.getBytes(Charset) replaces input it cannot encode, such as lone surrogates,
        // instead of throwing. CustomUtf8Encoder fails on such input instead.
        return s.getBytes(UTF8_CHARSET);
    }

    /**
     * Convert utf8 bytes into a string.
     * @param bytes The byte array.
     * @return A string made up of the utf8 bytes.
     */
    public static String bytesUTF8ToString(byte[] bytes) {
        // Malformed byte sequences decode to U+FFFD rather than throwing.
        return new String(bytes, UTF8_CHARSET);
    }

    /**
     * Convert utf8 bytes into a string.
     * @param bytes The byte array.
     * @param offset The offset of the byte array.
     * @param length the number of bytes to be converted from the array.
     *
     * @return A string made up of the utf8 bytes.
     */
    public static String bytesUTF8ToString(byte[] bytes, int offset, int length) {
        return new String(bytes, offset, length, UTF8_CHARSET);
    }

}
