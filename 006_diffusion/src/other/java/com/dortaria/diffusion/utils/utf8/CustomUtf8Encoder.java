package com.dortaria.diffusion.utils.utf8;

import static com.dortaria.diffusion.utils.unsafe.UnsafeAccess.UNSAFE;

import com.dortaria.diffusion.utils.unsafe.UnsafeDirectByteBuffer;
import com.dortaria.diffusion.utils.unsafe.UnsafeString;

import java.nio.ByteBuffer;

/**
 * A custom implementation that encodes a string to UTF-8, writing it to the given ByteBuffer.
 *
 */
public final class CustomUtf8Encoder {

    /**
     * Base offset of a byte[]'s first element. It is added to buffer indexes so Unsafe can address
     * dst.array() as an object plus an offset.
     */
    private static final int ARRAY_BASE_OFFSET = UNSAFE.arrayBaseOffset(byte[].class);

    /**
     * MIN to MAX spans both high and low surrogates, so isSurrogate is true for either half of a
     * pair.
     */
    private static final int MIN = 0xD800;
    private static final int MAX = 0xDFFF;

    private CustomUtf8Encoder() {

    }

    /**
     * Check if a char is a surrogate.
     *
     * @param c the char
     * @return true if the char is a surrogate
     */
    private static boolean isSurrogate(int c) {
        return c >= MIN && c <= MAX;
    }

    /**
     * Encodes the given string by writing it to the given ByteBuffer.
     *
     * @param src String to be encoded
     * @param dst ByteBuffer to write bytes to
     * @return true if successful
     */
    public static boolean encodeString(String src, ByteBuffer dst) {
        // Heap buffers are written through their backing array, direct buffers through their
        // absolute native address.
        if (dst.hasArray()) {
            return encodeStringToHeap(src, dst);
        } else {
            return encodeStringToDirect(src, dst);
        }
    }

    /**
     * Encodes the given string by writing it to a direct ByteBuffer.
     *
     * @param src String to be encoded
     * @param dst ByteBuffer to write bytes to
     * @return true if successful
     */
    private static boolean encodeStringToDirect(String src, ByteBuffer dst) {
        int dp = dst.position();
        int dl = dst.limit();

        int sp = UnsafeString.getOffset(src);
        int sl = src.length();
        char[] chars = UnsafeString.getChars(src);

        long address = UnsafeDirectByteBuffer.getAddress(dst);
        // A null array makes Unsafe treat dp and dl as absolute addresses.
        long lastDp = encode(chars, sp, sl, null, address + dp, address + dl);

        boolean success = lastDp != -1L;
        if (success) {
            // On failure the position stays put, although bytes for characters before the failing
            // one may already be written past it.
            dst.position((int) (lastDp - address));
        }

        return success;
    }

    /**
     * Encodes the given string by writing it to a ByteBuffer backed by heap memory.
     *
     * @param src String to be encoded
     * @param dst ByteBuffer to write bytes to
     * @return true if successful
     */
    private static boolean encodeStringToHeap(String src, ByteBuffer dst) {
        // Turns buffer indexes into Unsafe offsets. For example, arrayOffset 0, position 10 and a
        // base offset of 16 give dp 26.
        int arrayOffset = dst.arrayOffset() + ARRAY_BASE_OFFSET;
        long dp = arrayOffset + dst.position();
        long dl = arrayOffset + dst.limit();

        int spCurr = UnsafeString.getOffset(src);
        int sl = src.length();
        long lastDp;
        try {
            lastDp = encode(UnsafeString.getChars(src), spCurr, sl, dst.array(), dp, dl);
            if (lastDp != -1L) {
                // Subtracting the same offset maps the end back to a buffer index. The position is
                // untouched on failure.
                dst.position((int) (lastDp - arrayOffset));
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // A buffer overrun has occurred.
            return false;
        }

        return lastDp != -1L;
    }

    /**
     * Encodes a string into a given array-backed destination.
     *
     * @param sa the char array backing the source string
     * @param sp the absolute start of the reading process
     * @param sl the absolute end of the reading process
     * @param da the array backing the target buffer or null if target is a direct buffer (use absolute address then).
     * @param dp the address of the start of writing process
     * @param dl the address of the end of the writing process
     *
     * @return the end of the address of the written bytes. If encoding fails, {@code -1} will be returned.
     */
    @SuppressWarnings("checkstyle:VariableDeclarationUsageDistance")
    private static long encode(char[] sa, int sp, int sl, byte[] da, long dp, long dl) {
        // ASCII
        long dlASCII = dp + Math.min(sl - sp, dl - dp);
        // The bound is the smaller of chars left and bytes left, so each ASCII char takes one byte
        // with no further room check. For example, 5 chars and 3 bytes of room copy at most 3.
        while (dp < dlASCII && sa[sp] < 0x80) {
            UNSAFE.putByte(da, dp++, (byte) sa[sp++]);
        }

        // Each branch checks there is room for the whole character before writing, so no character
        // is ever written in part.
        while (sp < sl) {
            int c = sa[sp];
            if (c < 0x80) {
                // One byte (7 bit): 0xxxxxxx
                if (dp >= dl) {
                    return -1L;
                }
                UNSAFE.putByte(da, dp++, (byte) c);
            } else if (c < 0x800) {
                // Two bytes (11 bit): 110xxxxx 10xxxxxx
                if (dl - dp < 2) {
                    return -1L;
                }

                // For example, U+00E9 becomes 0xC3 0xA9.
                UNSAFE.putByte(da, dp++, (byte) (0xc0 | (c >> 6)));
                UNSAFE.putByte(da, dp++, (byte) (0x80 | (c & 0x3f)));
            } else if (isSurrogate(c)) {
                // Four bytes (21 bit): 11110xxx 10xxxxxx 10xxxxxx 10xxxxxx
                final int uc = parse((char) c, sa, sp, sl);
                // An unpaired surrogate fails the whole encode.
                if (uc < 0) {
                    return -1L;
                }

                // For example, U+1F600 becomes 0xF0 0x9F 0x98 0x80.
                if (dl - dp < 4) {
                    return -1L;
                }

                // Output 4-byte UTF-8 encoding
                UNSAFE.putByte(da, dp++, (byte) (0xf0 | (uc >> 18)));
                UNSAFE.putByte(da, dp++, (byte) (0x80 | ((uc >> 12) & 0x3f)));
                UNSAFE.putByte(da, dp++, (byte) (0x80 | ((uc >> 6) & 0x3f)));
                UNSAFE.putByte(da, dp++, (byte) (0x80 | (uc & 0x3f)));

                // Skips the low surrogate; with the increment below, a pair consumes two chars.
                sp++; // 2 chars
            } else {
                // Three bytes (16 bit): 1110xxxx 10xxxxxx 10xxxxxx
                if (dl - dp < 3) {
                    return -1L;
                }

                // For example, U+20AC becomes 0xE2 0x82 0xAC.
                UNSAFE.putByte(da, dp++, (byte) (0xe0 | (c >> 12)));
                UNSAFE.putByte(da, dp++, (byte) (0x80 | ((c >> 6) & 0x3f)));
                UNSAFE.putByte(da, dp++, (byte) (0x80 | (c & 0x3f)));
            }

            sp++;
        }

        // One past the last byte written, in the same terms as dp: an absolute address or an array
        // offset.
        return dp;
    }

    /**
     * Determines the code point starting at the given char. If the char is a high surrogate that is not followed by a
     * low surrogate, or is a lone low surrogate, -1 will be returned.
     *
     * @param c  the char at position ip
     * @param ia the char array
     * @param ip start of the char array
     * @param il end of the char array
     * @return the code point, or -1 if the encoding is invalid
     */
    private static int parse(char c, char[] ia, int ip, int il) {
        assert ia[ip] == c;

        if (Character.isHighSurrogate(c)) {
            // A high surrogate in the last slot has no partner.
            if (il - ip < 2) {
                return -1;
            }

            char d = ia[ip + 1];

            if (Character.isLowSurrogate(d)) {
                return Character.toCodePoint(c, d);
            } else {
                return -1;
            }
        }

        // A low surrogate reached here has no high surrogate before it.
        if (Character.isLowSurrogate(c)) {
            return -1;
        }

        // Not reached from encode, which only calls this for surrogates.
        return c;
    }

    /**
     * Computes the length of a string when encoded in UTF-8.
     *
     * @param s The string whose length in bytes is to be computed.
     * @return the length of s when encoded in UTF-8 or -1 if the encoding is invalid.
     */
    @SuppressWarnings("checkstyle:VariableDeclarationUsageDistance")
    public static int stringLengthInBytes(String s) {
        char[] sa = UnsafeString.getChars(s);
        int sp = UnsafeString.getOffset(s);

        int sl = s.length();
        int dp = 0;

        // ASCII
        int dlASCII = sl - sp;
        // Same ASCII prefix skip as encode, one byte per char.
        while (dp < dlASCII && sa[sp] < 0x80) {
            dp++;
            sp++;
        }

        while (sp < sl) {
            int c = sa[sp];
            if (c < 0x80) {
                dp++;
            } else if (c < 0x800) {
                dp += 2;
            } else if (isSurrogate(c)) {
                // These branches mirror encode, so the count equals the bytes encode writes and
                // fails on the same input.
                final int uc = parse((char) c, sa, sp, sl);
                if (uc < 0) {
                    return -1;
                }
                // A surrogate pair is 4 bytes for 2 chars.
                dp += 4;
                sp++;
            } else {
                dp += 3;
            }
            sp++;
        }

        return dp;
    }
}
