package com.dortaria.diffusion.http;

import com.dortaria.diffusion.io.http.ParseHTTPException;

import java.util.function.BiConsumer;
import java.util.regex.Pattern;

import net.jcip.annotations.Immutable;

/**
 * The path and query component of an HTTP request line.
 */
@Immutable
public final class InternalURI {

    /**
     * The parameter starts used when there is no query.
     */
    private static final int[] NO_PARAMETERS = new int[] { 0 };

    /**
     * An ampersand.
     */
    private static final char AMPERSAND = '&';

    /**
     * An equals.
     */
    private static final char EQUALS = '=';

    /**
     * The password parameter pattern.
     */
    private static final Pattern PASSWORD_PARAMETER =
            Pattern.compile("([?&;]password=)([^&;]+)");

    /**
     * Create URI instance from part of a longer string.
     *
     * @param line The entire request
     * @param start The start of the uri
     * @param end The end of the uri
     * @return An {@link InternalURI}
     * @throws ParseHTTPException If it fails to decode.
     */
    public static InternalURI parseURI(String line, int start, int end)
        throws ParseHTTPException {

        int fragmentStart = firstInRange(line, '#', start, end);

        int queryStart = firstInRange(line, '?', start, end);

        // No query string
        if (queryStart >= end) {
            return new InternalURI(line, start, end, fragmentStart, NO_PARAMETERS);
        }

        // Count the ampersands between the query start and the fragment
        int parameterCount = 0;
        for (int i = line.indexOf(AMPERSAND, queryStart + 1);
             i >= 0 && i < fragmentStart;
             i = line.indexOf(AMPERSAND, i + 1)) {
            parameterCount++;
        }
        int[] parameterStarts = new int[parameterCount + 2];
        // Array is terminated by fragmentStart
        parameterStarts[0] = queryStart;
        parameterStarts[parameterCount + 1] = fragmentStart;

        int j = 1;
        for (int i = line.indexOf(AMPERSAND, queryStart + 1);
             i >= 0 && i < fragmentStart;
             i = line.indexOf(AMPERSAND, i + 1)) {
            parameterStarts[j++] = i;
        }

        return new InternalURI(line, start, end, queryStart, parameterStarts);
    }

    /**
     * @return {@code s.indexOf(c, start)}, or {@code end} if not found at or before {@code end}
     */
    private static int firstInRange(String s, char c, int start, int end) {
        int i = s.indexOf(c, start);
        return i < 0 || i > end ? end : i;
    }

    /**
     * The request line.
     */
    private final String line;

    /**
     * The start of the URI in the request line.
     */
    private final int start;

    /**
     * The end of the URI in the request line.
     */
    private final int end;

    /**
     * The scheme, authority and path decoded (scheme is
     * currently always omitted).
     */
    private final String schemeAuthorityPath;

    /**
     * An array, with the query, each parameter and the fragment start as indexes.
     * Terminated by the fragment start index.
     */
    private final int[] parameterStarts;

    /**
     * Constructor.
     *
     * @param line              The entire request
     * @param start             The start of the URI
     * @param end               The end of the URI
     * @param hash              The end of the path
     * @param parameterStarts   An array, with the query, each parameter and the
     *                          fragment start as indexes. Terminated by the
     *                          fragment start index.
     * @throws ParseHTTPException If it fails to decode.
     */
    private InternalURI(
        String line, int start, int end, int hash, int[] parameterStarts) throws ParseHTTPException {
        this.line = line;
        this.start = start;
        this.end = end;
        this.parameterStarts = parameterStarts;

        // The scheme if specified |    authority       |      path   | query    | fragment

        // schemeAuthorityPath part of the URI decoded
        schemeAuthorityPath = URIDecoder.percentDecode(line, start, hash);
    }

    /**
     * @return The scheme, authority and path decoded (scheme is currently always omitted).
     */
    public String getSchemeAuthorityPath() {
        return schemeAuthorityPath;
    }

    /**
     * @return The raw undecoded URI.
     */
    public String getRawURI() {
        return line.substring(start, end);
    }

    /**
     * @param key A field name.
     * @return The decoded value of the named parameter, or {@code null} if there is none
     * @throws ParseHTTPException If parameter decode fails
     */
    public String findParameter(String key) throws ParseHTTPException {
        final int keyLength = key.length();

        for (int i = 0; i < parameterStarts.length - 1; i++) {
            // s: start of a 'key=value&...' parameter
            // e: the index after the end of the parameter
            int s = parameterStarts[i] + 1;
            int e = parameterStarts[i + 1];

            // The parameter must hold the key followed by an equals sign
            if (s + keyLength < e &&
                line.regionMatches(true, s, key, 0, keyLength) &&
                line.charAt(s + keyLength) == EQUALS) {
                return URIDecoder.percentDecode(line.substring(s + keyLength + 1, e));
            }
        }
        return null;
    }

    /**
     * @return The number of parameters in this URI.
     */
    public int getNumberOfParameters() {
        return parameterStarts.length - 1;
    }

    /**
     * Calls the consumer for each parameter on the URI with the key and value
     * of the parameter as arguments. The key and the value are not percent
     * decoded. If the parameter has no equals sign in it the key is the whole
     * parameter and the value is the empty string.
     *
     * @param consumer the consumer for parameter keys/values
     */
    public void forEachParameter(BiConsumer<String, String> consumer) {

        // Element 0 of the parameter start array is the index of the question
        // mark, the following elements are the indexes of the ampersands and the
        // last element is the index of the hash, or the end of the URI if there
        // is no hash. Each parameter lies strictly between two adjacent elements.
        for (int i = 0; i < parameterStarts.length - 1; i++) {
            // s: start of a 'key=value' or 'key' parameter
            // e: first character after the parameter end
            int s = parameterStarts[i] + 1;
            int e = parameterStarts[i + 1];

            // k: position after key
            // v: position of the first value character (or e if there is no value)
            int k = firstInRange(line, EQUALS, s, e);
            int v = Math.min(k + 1, e);
            consumer.accept(line.substring(s, k), line.substring(v, e));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Hide the value of any password parameter
        String raw = getRawURI();
        return PASSWORD_PARAMETER.matcher(raw).replaceAll("$1<REMOVED>");
    }
}
