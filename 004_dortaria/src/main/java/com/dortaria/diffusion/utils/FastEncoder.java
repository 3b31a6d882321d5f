package com.dortaria.diffusion.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Encodes strings as UTF-8 or ASCII bytes. A character that cannot be
 * encoded, such as an unpaired surrogate in UTF-8 or a non-ASCII character in
 * ASCII, is written as {@code '?'}.
 */
public final class FastEncoder {

    private FastEncoder() {
    }

    /**
     * @param s the string
     * @return the number of bytes of the UTF-8 encoding of the string
     */
    public static int utf8Length(String s) {
        final int length = s.length();
        int result = 0;
        for (int i = 0; i < length; i++) {
            final char c = s.charAt(i);
            if (c < 0x80) {
                result += 1;
            }
            else if (c < 0x800) {
                result += 2;
            }
            else if (Character.isSurrogate(c)) {
                if (FastEncoderCore.parseSurrogateSequence(c, s, i, length) < 0) {
                    result += 1;
                }
                else {
                    result += 4;
                    i++;
                }
            }
            else {
                result += 3;
            }
        }
        return result;
    }

    /**
     * Write the UTF-8 encoding of a string.
     */
    public static void utf8Encode(String s, OutputStream out) throws IOException {
        out.write(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Put the UTF-8 encoding of a string.
     */
    public static void utf8Encode(String s, ByteBuffer out) {
        out.put(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Write the ASCII encoding of a string.
     */
    public static void asciiEncode(String s, OutputStream out) throws IOException {
        out.write(s.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Put the ASCII encoding of a string.
     */
    public static void asciiEncode(String s, ByteBuffer out) {
        out.put(s.getBytes(StandardCharsets.US_ASCII));
    }
}
