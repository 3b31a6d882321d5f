package com.dortaria.diffusion.http;

import com.dortaria.diffusion.java8.LambdaCheckedExceptionWorkarounds;
import com.dortaria.diffusion.utils.FastEncoderCore;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.BitSet;
import java.util.function.IntPredicate;

/**
 * Allows arbitrary Java strings to be encoded in a URI component using "percent-encoding".
 * <p>
 * Characters above {@literal U+007F} are encoded in UTF-8.
 * <p>
 * Unpaired surrogates are encoded as {@literal '_'}.
 */
public final class URIEncoder {
    private static final byte REPLACEMENT = (byte) '_';
    /**
     * Only ASCII bits are set. BitSet.get returns false for unset indexes, so any char at or above
     * 0x80 is always encoded.
     */
    private static final BitSet UNRESERVED = new BitSet(128); // ASCII
    private static final BitSet UNRESERVED_AND_SLASH;

    static {
        // ALPHA
        for (char i = 'a'; i <= 'z'; ++i) {
            UNRESERVED.set(i);
        }
        for (char i = 'A'; i <= 'Z'; ++i) {
            UNRESERVED.set(i);
        }

        // DIGIT
        for (char i = '0'; i <= '9'; ++i) {
            UNRESERVED.set(i);
        }

        // "unreserved"
        UNRESERVED.set('-');
        UNRESERVED.set('.');
        UNRESERVED.set('_');
        UNRESERVED.set('~');

        // This is a clone so that '/' is passed through only in the path set.
        UNRESERVED_AND_SLASH = (BitSet) UNRESERVED.clone();

        // path-segment
        UNRESERVED_AND_SLASH.set('/');
    }

    private URIEncoder() {
    }

    /**
     * Percent-encodes a string, writing the bytes to an {@code OutputStream}.
     *
     * @param s the string to encode
     * @param out the output stream
     * @throws IOException only if the output stream throws one
     */
    public static void percentEncode(String s, OutputStream out) throws IOException {
        // write hands an IOException to sneakyThrow so it can leave the ByteWriter lambda, which
        // declares no checked exception.
        percentEncode(s, b -> write(out, b), UNRESERVED::get);
    }

    /**
     * Percent-encodes a string appropriate to use as a path component, writing the bytes to an {@code OutputStream}.
     *
     * @param s the string to encode
     * @param out the output stream
     * @throws IOException only if the output stream throws one
     */
    public static void percentEncodePath(String s, OutputStream out) throws IOException {
        percentEncode(s, b -> write(out, b), UNRESERVED_AND_SLASH::get);
    }

    private static void write(OutputStream out, int b) {
        try {
            out.write(b);
        } catch (IOException e) {
            LambdaCheckedExceptionWorkarounds.sneakyThrow(e);
        }
    }

    /**
     * Percent-encodes a string, writing the bytes to a {@code ByteBuffer}.
     *
     * @param s the string to encode
     * @param out the output buffer
     */
    public static void percentEncode(String s, ByteBuffer out) {
        percentEncode(s, out::put, UNRESERVED::get);
    }

    /**
     * Percent-encodes a string appropriate to use as a path component, writing the bytes to a {@code ByteBuffer}.
     *
     * @param s the string to encode
     * @param out the output buffer
     */
    public static void percentEncodePath(String s, ByteBuffer out) {
        percentEncode(s, out::put, UNRESERVED_AND_SLASH::get);
    }

    /**
     * Percent-encodes a string appropriate to use as a path component, outputting the encoded string.
     *
     * @param s the string to encode
     * @return the encoded string
     */
    public static String percentEncodePath(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        // Output is all ASCII, so each byte becomes one char.
        percentEncode(s, b -> sb.append((char) b), UNRESERVED_AND_SLASH::get);
        return sb.toString();
    }

    /**
     * Percent-encodes a string for use in the {@code Host:} header. Strings containing a colon
     * which are not well-formed IPv6 addresses are treated as sequences of characters, not enclosed in square braces
     * and with the colon percent-encoded.
     *
     * @param host the string to encode
     * @param out the output stream
     * @throws IOException only if the output stream throws one
     */
    public static void percentEncodeHost(String host, OutputStream out) throws IOException {
        percentEncodeHost(host, b -> write(out, b));
    }

    /**
     * Percent-encodes a string for use in the {@code Host:} header, outputting the encoded
     * string. Strings containing a colon which are not well-formed IPv6 addresses are treated as sequences of
     * characters, not enclosed in square braces and with the colon percent-encoded.
     *
     * @param host the string to encode
     * @return the encoded string
     */
    public static String percentEncodeHost(String host) {
        // The extra 2 leaves room for the IPv6 brackets.
        StringBuilder sb = new StringBuilder(host.length() + 2);
        percentEncodeHost(host, b -> sb.append((char) b));
        return sb.toString();
    }

    /**
     * Percent-encodes a string for use in the {@code Host:} header. Strings containing a colon
     * which are not well-formed IPv6 addresses are treated as sequences of characters, not enclosed in square braces
     * and with the colon percent-encoded.
     * <p>
     * The byte lambda may throw an unchecked exception.
     *
     * @param host the string to encode
     * @param out the output recipient
     */
    private static void percentEncodeHost(String host, ByteWriter out) {
        String address = ipv6Address(host);
        if (address == null) {
            percentEncode(host, out, UNRESERVED::get);
        }
        else {
            // The address is written raw so its colons stay unencoded. Its characters are only hex
            // digits, dots and colons.
            out.write((byte) '[');
            for (int i = 0; i < address.length(); ++i) {
                out.write((byte) address.charAt(i));
            }
            out.write((byte) ']');
        }
    }

    /**
     * Extract an IPv6 address from the given host string.
     *
     * @param host the host string
     * @return the IPv6 address candidate if the host looks like a well formed IPv6 address, otherwise {@code null}.
     */
    private static String ipv6Address(String host) {
        // Brackets are optional, and a zone after '%' is dropped: "[fe80::1%eth0]" becomes
        // "[fe80::1]".
        final String literal = host.startsWith("[") && host.endsWith("]") ? host.substring(1, host.length() - 1) : host;
        final int zone = literal.indexOf('%');
        final String address = zone == -1 ? literal : literal.substring(0, zone);
        int colons = 0;
        for (int i = 0; i < address.length(); ++i) {
            char c = address.charAt(i);
            if (c == ':') {
                ++colons;
            }
            else if (!isHexDigitOrDot(c)) {
                return null;
            }
        }
        // Only the characters and the colon count are checked. "12:34" has one colon, so it is
        // percent-encoded as "12%3A34".
        return colons >= 2 ? address : null;
    }

    private static boolean isHexDigitOrDot(char c) {
        return c >= '0' && c <= '9'
            || c >= 'A' && c <= 'F'
            || c >= 'a' && c <= 'f'
            || c == '.';
    }

    /**
     * Percent-encode a {@code String}.
     *
     * @param s the string to encode
     * @param out the output provider.
     * @param dontEncode the set of characters not to encode.
     */
    private static void percentEncode(String s, ByteWriter out, IntPredicate dontEncode) {
        final int end = s.length();

        // Leading unreserved chars are written directly. From the first char that needs encoding,
        // the rest goes to the full loop.
        for (int i = 0; i < end; ++i) {
            char c = s.charAt(i);
            if (!dontEncode.test(c)) {
                percentEncode(s, i, end, out, dontEncode);
                break;
            }
            else {
                // The cast is exact because the predicates accept only ASCII.
                out.write((byte) c);
            }
        }
    }

    /**
     * The do-while needs start < end, which the caller guarantees.
     */
    private static void percentEncode(String s, int start, int end, ByteWriter out, IntPredicate dontEncode) {
        int i = start;
        do {
            final int c = s.charAt(i);
            if (c < 0x80) {
                if (dontEncode.test(c)) {
                    out.write((byte) c);
                }
                else {
                    writeEncodedCharacter(out, c);
                }
            }
            else if (c < 0x800) {
                // Two UTF-8 bytes: U+00E9 gives C3 A9, written "%C3%A9".
                writeEncodedCharacter(out, 0xC0 | c >> 6);
                writeEncodedCharacter(out, 0x80 | c & 0x3F);
            }
            else if (Character.isSurrogate((char) c)) {
                // A negative result is written as REPLACEMENT. '_' is unreserved, so it goes out
                // as is.
                final int uc = FastEncoderCore.parseSurrogateSequence((char) c, s, i, end);
                if (uc < 0) {
                    out.write(REPLACEMENT);
                }
                else {
                    // Four UTF-8 bytes: U+1F600 gives F0 9F 98 80.
                    writeEncodedCharacter(out, 0xF0 | uc >> 18);
                    writeEncodedCharacter(out, 0x80 | uc >> 12 & 0x3F);
                    writeEncodedCharacter(out, 0x80 | uc >> 6 & 0x3F);
                    writeEncodedCharacter(out, 0x80 | uc & 0x3F);
                    // A valid pair uses two chars, so the low surrogate is skipped.
                    ++i;
                }
            }
            else {
                // Three UTF-8 bytes for the rest of the range up to U+FFFF.
                writeEncodedCharacter(out, 0xE0 | c >> 12);
                writeEncodedCharacter(out, 0x80 | c >> 6 & 0x3F);
                writeEncodedCharacter(out, 0x80 | c & 0x3F);
            }
        }
        while (++i < end);
    }

    /**
     * Hex digits are uppercase: space (0x20) becomes "%20". Callers pass only values up to 0xFF.
     */
    private static void writeEncodedCharacter(ByteWriter out, int c) {
        out.write((byte) '%');
        out.write(hexDigit(c >> 4 & 0xF));
        out.write(hexDigit(c & 0xF));
    }

    private static byte hexDigit(int digit) {
        return (byte) (digit < 10 ? '0' + digit : 'A' + digit - 10);
    }

    /**
     * A simple interface representing a sink for bytes.
     */
    @FunctionalInterface
    private interface ByteWriter {
        /**
         * Method used to write a byte.
         *
         * @param value the byte value to write
         */
        void write(byte value);
    }

}
