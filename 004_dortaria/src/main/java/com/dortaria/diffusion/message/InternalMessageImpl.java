package com.dortaria.diffusion.message;

import com.dortaria.diffusion.utils.utf8.CharsetUtils;
import com.dortaria.diffusion.utils.utf8.CustomUtf8Encoder;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * For message types which have a fixed size that can be precomputed this class
 * implements the computed sizes and the ability to build the encoded messages
 * into a {@link ByteBuffer}
 */
public abstract class InternalMessageImpl implements InternalMessage {

    /**
     * Zero-length array, so sharing one instance between subclasses exposes no mutable state.
     */
    protected static final String[] EMPTY_STRING_ARRAY = new String[0];
    /**
     * -1 means the cached encoded length is stale. Every method that changes headers resets it,
     * and getHeaderLength recomputes it.
     */
    private int theHeaderLength = -1;
    /**
     * Fixed headers take indices 0 to fixedHeaderCount - 1. User headers follow them in the same
     * array.
     */
    private String[] headers;
    /**
     * Stored as a byte, so the count must stay between 0 and 127.
     */
    private byte fixedHeaderCount;
    private boolean thisIsLocked = false;

    /**
     * Constructor where all headers are fixed headers.
     *
     * @param headers text fields that can be read as text
     */
    protected InternalMessageImpl(String... headers) {
        // Every header is fixed, so the message starts with no user headers.
        this((byte) headers.length, headers);
    }

    /**
     * Constructor.
     *
     * @param fixedHeaderCount
     * @param headers text fields that can be read as text
     */
    protected InternalMessageImpl(int fixedHeaderCount, String... headers) {
        // Fixed headers must be a prefix of headers. This is checked only when assertions are
        // enabled.
        assert fixedHeaderCount >= 0 && fixedHeaderCount <= headers.length : fixedHeaderCount + "!=" + headers.length;
        this.fixedHeaderCount = (byte) fixedHeaderCount;
        this.headers = headers;
    }

    /**
     * Constructor for other message types. Use this only when all the headers
     * must remain the same EXCEPT for the ones supplied. Don't be tempted to
     * use it more generally than that otherwise
     * <code>thisIsLocked</code> will get out of sync.
     *
     * @param source
     * @param replacementHeaders
     */
    protected InternalMessageImpl(InternalMessageImpl source, String... replacementHeaders) {
        // The array is copied so that the replacements below leave the source message's headers
        // unchanged.
        this(source.fixedHeaderCount, Arrays.copyOf(source.headers, source.headers.length));
        this.thisIsLocked = source.thisIsLocked;
        // Replacements overwrite from index 0 in order. Passing more of them than the source has
        // headers throws ArrayIndexOutOfBoundsException.
        System.arraycopy(replacementHeaders, 0, headers, 0, replacementHeaders.length);
    }

    /**
     * Constructor that parses the headers from a buffer.
     *
     * @param fixedHeaderCount
     *
     * @throws ParseMessageException
     */
    protected InternalMessageImpl(int fixedHeaderCount, ByteBuffer buffer) throws ParseMessageException {
        // Headers are separated by byte 2 and end at byte 1, the same layout putHeadersToBuffer
        // writes.
        this(
            fixedHeaderCount,
            checkHeaderCount(
                fixedHeaderCount,
                MessageUtils.splitUntil(buffer, (byte) 2, (byte) 1)));
    }

    /**
     * Check that split finds the required number of headers.
     *
     * @param fixed
     * @param headers
     * @return the headers if they satisfy the check.
     * @throws ParseMessageException
     */
    protected static String[] checkHeaderCount(int fixed, String[] headers) throws ParseMessageException {
        // Too few headers is rejected. Any headers beyond the fixed count become user headers.
        if (headers.length < fixed) {
            throw new ParseMessageException(headers.length + " headers provided but " + fixed + " required");
        }
        return headers;
    }

    /**
     * @param index
     * @param value
     */
    protected final void setFixedHeader(int index, String value) {
        // Headers of a locked message must not change. This is only asserted.
        assert !isLocked();
        headers[index] = value;
        // Don't maintain the sizes which will be invalidated
        theHeaderLength = -1;
    }

    /**
     * @param index must match the index of the header (ie. next number after an
     *        existing header
     * @param header
     */
    protected final void addFixedHeader(int index, String header) {
        assert !isLocked();
        assert index == fixedHeaderCount : index + " != " + fixedHeaderCount;
        // Inserts at index and shifts user headers up by one. With headers [a, u1] and one fixed
        // header, adding "b" at 1 gives [a, b, u1] with two fixed headers.
        String[] newHeaders = Arrays.copyOf(headers, headers.length + 1);
        System.arraycopy(newHeaders, index, newHeaders, index + 1, headers.length - index);
        newHeaders[index] = header;
        headers = newHeaders;
        fixedHeaderCount = (byte) (index + 1);
        theHeaderLength = -1;
    }

    protected final boolean hasHeaders() {
        return headers.length > 0;
    }

    protected final boolean hasUserHeaders() {
        return headers.length > fixedHeaderCount;
    }

    public final String getHeader(int index) {
        // The index counts from the first user header. With two fixed headers, getHeader(0) reads
        // headers[2]. Out of range gives null, not an exception.
        int i = index + fixedHeaderCount;
        return index >= 0 && i < headers.length ? headers[i] : null;
    }

    public final List<String> getHeaders() {
        // Returns a new mutable list, so changing it does not change the message.
        return new ArrayList<>(Arrays.asList(Arrays.copyOfRange(headers, fixedHeaderCount, headers.length)));
    }

    /**
     * @param index
     * @return the fixed header at the given index
     */
    protected final String getFixedHeader(int index) {
        return headers[index];
    }

    protected void setUserHeaders(List<String> userHeaders) {
        // Keeps the fixed headers and replaces every user header. Null entries are stored as empty
        // strings.
        final String[] newHeaders = Arrays.copyOf(headers, fixedHeaderCount + userHeaders.size());
        int i = fixedHeaderCount;
        for (String header: userHeaders) {
            newHeaders[i] = header == null ? "" : header;
            i++;
        }
        headers = newHeaders;
        // Don't maintain the sizes which will be invalidated
        theHeaderLength = -1;
    }

    /**
     * @return the encoded length of all headers, cached until headers change
     */
    protected final int getHeaderLength() {
        if (theHeaderLength >= 0) {
            return theHeaderLength;
        }
        int len = 0;
        for (String header : headers) {
            len += headerLength(header);
        }
        theHeaderLength = len;
        return len;
    }

    /**
     * Calculate the encoded length of a header
     *
     * @param header
     * @return the encoded length including the delimiter
     */
    protected static final int headerLength(String header) {
        // A result of -1 means the string cannot be encoded.
        final int length = CustomUtf8Encoder.stringLengthInBytes(header);
        if (length == -1) // Unencodable
        {
            throw new RuntimeException("Malformed header");
        }
        // The extra byte is the separator or terminator after each header, so "ab" and "c" encode
        // to 3 + 2 = 5 bytes.
        return length + 1;
    }

    @Override
    public final boolean isLocked() {
        return thisIsLocked;
    }

    @Override
    public void lock() {
        // Only ever sets the flag. Nothing here clears it.
        thisIsLocked |= true;
    }

    /**
     * Add human readable descriptions of the headers to the given StringBuilder.
     *
     * @param string The builder to add to.
     * @param full   Override default replacement of edge case strings.
     */
    protected final void headersToString(StringBuilder string, boolean full) {
        int index = 0;
        for (String header : headers) {
            if (index > 0) {
                string.append(MessageUtils.FIELD_DELIMITER_DISPLAY);
            }
            // Only fixed headers go through the subclass formatter. User headers are appended
            // unchanged.
            string.append(index < fixedHeaderCount ? fixedHeaderToString(index, header, full) : header);
            ++index;
        }
        string.append(MessageUtils.RECORD_DELIMITER_DISPLAY);
    }

    /**
     * Provides a human readable description of the content of a fixed header.
     * Sub-classes must override this if they prefer a more compact format for
     * their fixed headers.
     *
     * @param index  The index of the header in <code>headers</code>.
     * @param value  The value.
     * @param full   Override default replacement of edge case strings.
     * @return The description.
     */
    protected String fixedHeaderToString(int index,
                                         String value,
                                         boolean full) {
        return value;
    }

    /**
     * Write the headers to the buffer using UTF-8.
     *
     * @param buffer
     */
    protected final void putHeadersToBuffer(ByteBuffer buffer) {
        boolean  delimiter = false;
        for (String f : headers) {
            if (delimiter) {
                // A separator goes before every header except the first.
                buffer.put((byte) 2);
            }
            delimiter = true;
            // False means the buffer ran out of room. Size the buffer from getHeaderLength
            // beforehand.
            if (!CustomUtf8Encoder.encodeString(f, buffer)) {
                throw new BufferOverflowException();
            }
        }
        // The terminator is written even when there are no headers.
        buffer.put((byte) 1);
    }

    /**
     * Write the headers to the given OutputStream using UTF-8.
     *
     * @param out
     * @throws IOException
     */
    protected final void putHeadersToStream(OutputStream out) throws IOException {
        boolean delimiter = false;
        for (String f : headers) {
            if (delimiter) {
                out.write(2);
            }
            delimiter = true;
            out.write(CharsetUtils.stringToBytesUTF8(f));
        }
        out.write(1);
    }

    /**
     * Write int to an OutputStream in BigEndian format.
     *
     * @param out
     * @param value
     * @throws IOException
     */
    protected static final void writeIntBigEndian(OutputStream out, int value) throws IOException {
        // Most significant byte first: 0x01020304 is written as 01 02 03 04.
        out.write(value >>> 24 & 0xff);
        out.write(value >>> 16 & 0xff);
        out.write(value >>> 8 & 0xff);
        out.write(value >>> 0 & 0xff);
    }

    @Override
    public final String toString() {
        // Always the full description, whatever the logging settings.
        return describeMessage(true);
    }
}
