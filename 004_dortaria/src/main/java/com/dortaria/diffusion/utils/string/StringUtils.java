package com.dortaria.diffusion.utils.string;

import java.nio.ByteBuffer;

/**
 * String utilities.
 */
public final class StringUtils {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private StringUtils() {
    }

    /**
     * @return true if the string is null or has no characters
     */
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Append bytes of an array as hexadecimal, two digits a byte.
     *
     * @param sb the builder to append to
     * @param bytes the bytes
     * @param offset the index of the first byte
     * @param length the number of bytes
     */
    public static void appendHex(StringBuilder sb, byte[] bytes, int offset, int length) {
        for (int i = offset; i < offset + length; i++) {
            appendHex(sb, bytes[i]);
        }
    }

    /**
     * Append the bytes of a buffer from its position as hexadecimal, two
     * digits a byte. The position of the buffer is not changed.
     *
     * @param sb the builder to append to
     * @param buffer the buffer
     * @param length the maximum number of bytes
     */
    public static void appendHex(StringBuilder sb, ByteBuffer buffer, int length) {
        final int start = buffer.position();
        final int end = start + Math.min(length, buffer.remaining());
        for (int i = start; i < end; i++) {
            appendHex(sb, buffer.get(i));
        }
    }

    /**
     * Append bytes of a buffer as hexadecimal, two digits a byte, by absolute
     * index. The position of the buffer is not used or changed.
     *
     * @param sb the builder to append to
     * @param buffer the buffer
     * @param offset the index of the first byte
     * @param length the number of bytes
     */
    public static void appendHex(StringBuilder sb, ByteBuffer buffer, int offset, int length) {
        for (int i = offset; i < offset + length; i++) {
            appendHex(sb, buffer.get(i));
        }
    }

    private static void appendHex(StringBuilder sb, byte b) {
        sb.append(HEX_DIGITS[b >> 4 & 0xF]).append(HEX_DIGITS[b & 0xF]);
    }
}
