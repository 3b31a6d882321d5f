package com.dortaria.diffusion.http;

import com.dortaria.diffusion.io.http.ParseHTTPException;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * HTTP headers.
 */
public final class HTTPHeaders {
    private static final String ISO_8859_1_NAME = "ISO-8859-1";

    /**
     * This limits one line's length in bytes. The default is 16384, and the system property can
     * override it.
     */
    private static final int MAX_HEADER_LENGTH =
        ConfigurationUtils.getIntegerSystemProperty("diffusion.http.maxheadersize", 16384);

    private static final char CR = '\r';
    private static final char LF = '\n';
    private static final char COLON = ':';

    /**
     * There is one offset per line after the first line. The last offset equals data.length(). For
     * "GET / HTTP/1.1\r\nA: b\r\n\r\n" the offsets are [16, 22, 24].
     */
    private final int[] starts;
    private final String data;

    /**
     * Parse HTTP headers from a byte buffer, if it contains a full buffer of headers.
     *
     * @param buffer the buffer to parse
     * @return the buffer of headers, if present otherwise {@code null}
     * @throws ParseHTTPException on invalid headers
     */
    public static HTTPHeaders parseBuffer(ByteBuffer buffer) throws ParseHTTPException {
        int line = 0;
        int start = buffer.position();
        int lastHeader = start;
        boolean seenColon = false;
        // A CR is read only when its LF is also available. A lone trailing CR waits until more
        // data arrives.
        while (buffer.remaining() >= 2) {
            final int b = buffer.get();
            if (b == CR) {
                if (buffer.get() != LF) {
                    throw parseHTTPException("CR without LF", line);
                }

                int p = buffer.position();
                // An empty line is a CRLF straight after the previous line's CRLF. It ends the
                // headers.
                if (p == lastHeader + 2) {
                    // We saw the terminating CR LF.
                    if (line == 0) {
                        throw parseHTTPException("No HTTP status line", line);
                    }

                    // The result holds the first line through the empty line. The buffer is left
                    // just past the empty line.
                    byte[] result = new byte[p - start];
                    buffer.position(start);
                    buffer.get(result, 0, p - start);
                    // ISO-8859-1 maps each byte to one char, so string offsets equal byte offsets
                    // and size() counts bytes.
                    return new HTTPHeaders(iso8859ToString(result), line + 1);
                }

                lastHeader = p;
                // The first line needs no colon, but every later line must contain one somewhere.
                if (line > 0 && !seenColon) {
                    throw parseHTTPException("Invalid header line", line);
                }
                seenColon = false;
                ++line;
            }
            else {
                // The length is measured from the current line's start and includes the byte just
                // read.
                if (buffer.position() - lastHeader > MAX_HEADER_LENGTH) {
                    throw parseHTTPException("HTTP header is too long", line);
                }
                if (b == COLON) {
                    seenColon = true;
                }

            }
        }

        // We didn't see the terminating CR LF, so consume the rest of the buffer.
        buffer.position(buffer.limit());
        return null;
    }

    private static ParseHTTPException parseHTTPException(String message, int line) {
        return new ParseHTTPException(message + " at line " + line);
    }

    private HTTPHeaders(String data, int lineCount) throws ParseHTTPException {
        this.data = data;
        int[] lineStarts = new int[lineCount];
        int lineIndex = 0;

        for (int i = 0 ; i < data.length(); ++i) {
            if (data.charAt(i) == CR) {
                // The parser only accepts a CR that is followed by LF.
                assert data.charAt(i + 1) == LF;
                lineStarts[lineIndex] = i + 2;
                ++lineIndex;
            }
        }
        starts = lineStarts;
    }

    /**
     * @return the first line of the headers
     */
    public String getFirstLine() {
        // The minus 2 drops the CRLF that ends the first line.
        return data.substring(0, starts[0] - 2);
    }

    /**
     * @return the number of parsed headers
     */
    public int getNumberOfHeaders() {
        // One offset per line, less the first line and the empty line; the example gives 3 - 2 =
        // 1.
        return starts.length - 2;
    }

    /**
     * @return the size of the headers in bytes
     */
    public int size() {
        return data.length();
    }

    /**
     * Find the value of a header, matching case-insensitively.
     *
     * @param key the name of the header to find
     * @return the value of the specified header, if it is present otherwise {@code null}
     */
    public String find(String key) {
        final int keyLength = key.length();
        for (int i = 0; i < starts.length - 1; ++i) {
            int s = starts[i];
            // The name must be followed directly by a colon, so "Host :" does not match "Host".
            // The value runs from the colon to the CRLF.
            if (data.regionMatches(true, s, key, 0, keyLength) && data.charAt(s + keyLength) == COLON) {
                String value = data.substring(s + keyLength + 1, starts[i + 1] - 2);
                return value.trim();
            }
        }
        return null;
    }

    /**
     * Find whether the headers contain a header of the given name with a value matching the given predicate.
     * <p>
     * Any number of headers may have the given name. All headers with the given name are tested until an occurrence is
     * found with a value which satisfies the predicate or until all headers have been tested.
     * <p>
     * Header names are compared case-insensitively.
     *
     * @param key the name of the header to find
     * @param valueMatcher the predicate that will be tested against the values of all headers with the given name.
     * @return {@code true} if at least one header with the given name and with a value matching the predicate is
     * present, otherwise {@code false}.
     */
    public boolean hasHeaderMatching(String key, Predicate<String> valueMatcher) {
        final int keyLength = key.length();
        for (int i = 0; i < starts.length - 1; ++i) {
            int s = starts[i];
            if (data.regionMatches(true, s, key, 0, keyLength) && data.charAt(s + keyLength) == COLON) {
                // Unlike find and forEach, the predicate gets the untrimmed value, with any
                // leading space.
                String value = data.substring(s + keyLength + 1, starts[i + 1] - 2);
                if (valueMatcher.test(value)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Iterate over all headers with the given name and call the consumer with their values.
     *
     * @param key the name of the headers to iterate over
     * @param consumer the consumer to call
     */
    public void forEach(String key, Consumer<String> consumer) {
        final int keyLength = key.length();
        for (int i = 0; i < starts.length - 1; ++i) {
            int s = starts[i];
            if (data.regionMatches(true, s, key, 0, keyLength) && data.charAt(s + keyLength) == COLON) {
                String value = data.substring(s + keyLength + 1, starts[i + 1] - 2);
                consumer.accept(value.trim());
            }
        }
    }

    /**
     * Iterate over all headers and call the consumer with their name and values.
     *
     * @param consumer the consumer to call
     */
    public void forEach(BiConsumer<String, String> consumer) {
        // The bound skips the empty line's entry. The parser ensures a colon exists in each line.
        // The name is passed untrimmed.
        for (int i = 0; i < starts.length - 2; ++i) {
            int s = starts[i];
            int e = starts[i + 1] - 2;
            int colon = data.indexOf(':', s);
            consumer.accept(data.substring(s, colon), data.substring(colon + 1, e).trim());
        }
    }

    @Override
    public String toString() {
        return data;
    }

    private static String iso8859ToString(byte[] bytes) {
        return iso8859ToString(bytes, 0, bytes.length);
    }

    private static String iso8859ToString(byte[] bytes, int offset, int length) {
        try {
            return new String(bytes, offset, length, ISO_8859_1_NAME);
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e); // ISO-8859-1 is required on all JVMs
        }
    }
}
