package com.dortaria.diffusion.http;

import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.io.http.ParseHTTPException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * A decoder for percent encoded URIs.
 */
public final class URIDecoder {

    private URIDecoder() {
    }

    /**
     * Percent-decode a string into UTF-8.
     *
     * @param s A UTF-16 encoded string
     * @return The decoded string
     * @throws ParseHTTPException If a percent escape is malformed.
     */
    public static String percentDecode(String s) throws ParseHTTPException {
        return percentDecode(s, 0, s.length());
    }

    /**
     * Percent-decode a slice of a string into UTF-8.
     *
     * <p>If the string contains only 7-bit ASCII, and no percent encoding then the slice is returned without decoding.
     *
     * @param s A UTF-16 encoded string
     * @return The decoded slice
     * @throws ParseHTTPException If a percent escape is malformed.
     */
    public static String percentDecode(String s, int start, int end) throws ParseHTTPException {
        for (int i = start; i < end; i++) {
            char c = s.charAt(i);
            if (c == '%' || c >= 128) {
                return percentDecode(s, start, end, i);
            }
        }
        return s.substring(start, end);
    }

    @SuppressFBWarnings("OS_OPEN_STREAM")
    private static String percentDecode(String s, int start, int end, int first) throws ParseHTTPException {
        IBytesOutputStream utf8 = IBytesOutputStreamImpl.forThread();
        for (int i = start; i < first; i++) {
            utf8.write(s.charAt(i));
        }
        for (int i = first; i < end; i++) {
            char c = s.charAt(i);
            if (c == '%') {
                try {
                    int v = (parseHexDigit(s.charAt(++i)) << 4) + parseHexDigit(s.charAt(++i));
                    utf8.write((byte) v);
                } catch (IndexOutOfBoundsException e) {
                    throw new ParseHTTPException("Incomplete trailing escape (%) pattern");
                }
            } else if (c >= 128) {
                // Encode non-ASCII characters as two UTF-8 bytes
                utf8.write((byte) (0xc0 | (c >> 6)));
                utf8.write((byte) (0x80 | (c & 0x3f)));
            } else {
                utf8.write((byte) c);
            }
        }
        return utf8.fromUTF8();
    }

    private static int parseHexDigit(char c) throws ParseHTTPException {
        int d = Character.digit(c, 16);
        if (d < 0) {
            throw new ParseHTTPException("Illegal hex characters in escape (%) pattern");
        }
        return d;
    }
}
