/*
 * Converts strings to and from bytes in fixed UTF-8 and US-ASCII charsets, and bytes to and from
 * standard Base64 text, through static methods of a class that cannot be instantiated.
 */
package com.dortaria.diffusion.utils.utf8;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Utilities for handling Charsets.
 */
public final class CharsetUtils {

    public static final Charset ASCII = StandardCharsets.US_ASCII;
    public static final Charset UTF8 = StandardCharsets.UTF_8;

    private CharsetUtils() {
        // Disable construction of utility class
    }

    public static byte[] stringToBytesUTF8(String s) {
        return s.getBytes(UTF8);
    }

    public static String bytesUTF8ToString(byte[] bytes) {
        return bytesUTF8ToString(bytes, 0, bytes.length);
    }

    public static String bytesUTF8ToString(byte[] bytes, int offset, int length) {
        // Malformed byte sequences decode to the replacement character instead of throwing.
        return new String(bytes, offset, length, UTF8);
    }

    public static byte[] stringToASCII(String s) {
        // Characters outside ASCII are not rejected: getBytes with a Charset replaces each with
        // the charset's replacement byte.
        return s.getBytes(ASCII);
    }

    public static String asciiToString(byte[] bytes) {
        return asciiToString(bytes, 0, bytes.length);
    }

    public static String asciiToString(byte[] bytes, int offset, int length) {
        return new String(bytes, offset, length, ASCII);
    }

    /**
     * @return the bytes encoded as Base64 text
     */
    public static String printBase64Binary(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * @return the bytes that the Base64 text encodes
     */
    public static byte[] parseBase64Binary(String s) {
        // The basic decoder rejects line breaks and other characters outside the Base64 alphabet
        // with IllegalArgumentException.
        return Base64.getDecoder().decode(s);
    }
}
