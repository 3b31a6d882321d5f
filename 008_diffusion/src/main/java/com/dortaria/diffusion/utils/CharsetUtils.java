/*
 * Converts between strings and byte arrays with fixed UTF-8 and US-ASCII charsets, so results do
 * not depend on the platform default charset. Each whole-array overload passes the full range to
 * its offset and length variant.
 */
package com.dortaria.diffusion.utils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Utilities for handling Charsets.
 *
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
        // Offset and length must lie within bytes; malformed UTF-8 sequences decode to the
        // replacement character.
        return new String(bytes, offset, length, UTF8);
    }

    public static byte[] stringToASCII(String s) {
        // Characters outside ASCII encode as the charset's replacement byte.
        return s.getBytes(ASCII);
    }


    public static String asciiToString(byte[] bytes) {
        return asciiToString(bytes, 0, bytes.length);
    }

    public static String asciiToString(byte[] bytes, int offset, int length) {
        return new String(bytes, offset, length, ASCII);
    }
}
