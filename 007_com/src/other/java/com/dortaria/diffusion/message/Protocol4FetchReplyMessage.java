package com.dortaria.diffusion.message;

import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.io.bytes.ByteBufferIBytes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.util.concurrent.threads.FastThreadLocal;
import com.dortaria.diffusion.utils.CharsetUtils;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import java8.util.function.Supplier;

/**
 * A fetch reply message, parsed from its headers and body.
 */
public final class Protocol4FetchReplyMessage implements Message {

    private static final String[] EMPTY_STRING_ARRAY = new String[0];

    private final String[] headers;
    private final IBytes body;
    private final int size;

    /**
     * Parses a fetch reply message.
     *
     * @param buffer to parse, with position at start of message and limit at
     *        end of message
     * @return created message
     * @throws ParseMessageException if no headers are present
     */
    public static Protocol4FetchReplyMessage parseProtocol4FetchReplyMessage(final ByteBuffer buffer)
        throws ParseMessageException {

        return new Protocol4FetchReplyMessage(buffer);
    }

    private Protocol4FetchReplyMessage(final ByteBuffer buffer) throws ParseMessageException {
        // Taken before parsing, so the size covers headers, their terminator and the body exactly
        // as received.
        size = buffer.remaining();

        // Headers are separated by 2 and terminated by 1
        headers = splitUntil(buffer, (byte) 2, (byte) 1);

        // The list is empty when the buffer is empty or its first byte is the terminator.
        if (headers.length < 1) {
            throw new ParseMessageException(headers.length + " headers provided but at least one required");
        }

        // The body is copied into a new heap buffer so it keeps no link to the caller's buffer.
        // put advances the position, so it is reset to 0 for reading.
        final ByteBuffer bb = ByteBuffer.allocate(buffer.remaining());
        bb.put(buffer);
        bb.position(0);

        body = ByteBufferIBytes.wrapBuffer(bb);
    }

    @Override
    public byte getMessageType() {
        // Must match the type whose name toString looks up.
        return 34;
    }

    /**
     * @return first header, the topic path on which the fetch was made
     */
    public String getTopicPath() {
        return headers[0];
    }

    /**
     * @return the content of the body of the message
     */
    public IBytes getBody() {
        return body;
    }

    /**
     * @return the length of the body of the message
     */
    @Override
    public int bodySize() {
        return body.length();
    }

    /**
     * @return the size of the message as received
     */
    @Override
    public int size(ConnectionInfo connectionInfo) {
        return size;
    }

    /**
     * @return user headers, all headers after the topic path
     */
    public List<String> getUserHeaders() {
        // The copy keeps callers from changing the parsed headers. With only the topic path
        // present this is an empty list.
        return Arrays.asList(Arrays.copyOfRange(headers, 1, headers.length));
    }

    /**
     * Not supported.
     */
    @Override
    public void write(
        final ByteBuffer buffer, final ConnectionInfo connectionInfo) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeWithPollingHeader(OutputStream out, ConnectionInfo connectionInfo) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(100);

        sb.append(MessageTypes.getMessageTypeName((byte) 34));
        sb.append(' ');

        // Headers
        sb.append(Arrays.asList(headers));

        // Body
        sb.append(' ');

        final IBytes bytes = body;

        sb.append(bytes.length());
        sb.append(" bytes [");
        // The hex dump is capped at 100 bytes, and the trailing "..." marks a longer body.
        bytes.appendHex(sb, 100);
        if (bytes.length() > 100) {
            sb.append("] ...");
        } else {
            sb.append(']');
        }

        return sb.toString();
    }

    static String[] splitUntil(
        ByteBuffer buffer,
        byte delimiter,
        byte endDelimiter) {
        // Heap buffers are scanned in place through their backing array. Other buffers are first
        // copied into a per-thread scratch array.
        if (buffer.hasArray()) {
            return splitUntilHeap(buffer, delimiter, endDelimiter);
        } else {
            return splitUntilDirect(buffer, delimiter, endDelimiter);
        }
    }

    /**
     * Implementation which works with byte[] underlying the ByteBuffer.
     */
    private static String[] splitUntilHeap(
        final ByteBuffer buffer,
        final byte delimiter,
        byte endDelimiter) {

        final int position = buffer.position();

        final int limit = buffer.limit();

        // With nothing to read, the position is left unchanged.
        if (position == limit) {
            return EMPTY_STRING_ARRAY;
        }

        final byte[] array = buffer.array();
        final int arrayOffset = buffer.arrayOffset();

        int start = arrayOffset + position;
        int end = arrayOffset + limit;
        // With no terminator, every remaining byte is header data and the position moves to the
        // limit. The index is made relative to the buffer by removing arrayOffset. For example,
        // with offset 10 and the terminator at array index 15, the position becomes 6.
        int finalPosition = limit;
        // n delimiters give n + 1 strings. For example, "a" 2 "b" 1 gives 2.
        int splits = 1;

        // Algorithm to get the position of the separators
        for (int i = start; i < end; i++) {
            final byte b = array[i];
            if (b == endDelimiter) {
                // Mark end of headers
                finalPosition = i + 1 - arrayOffset;
                end = i;
                break;
            }
            if (b == delimiter) {
                splits++;
            }
        }

        buffer.position(finalPosition);

        // A leading terminator still moves the position past it, but yields no headers.
        if (end == start) {
            return EMPTY_STRING_ARRAY;
        }

        return extractStrings(delimiter, array, start, end, splits);

    }

    /**
     * Starts at 128 bytes. A grown array is stored back, so later calls on the same thread start
     * larger.
     */
    private static final FastThreadLocal<byte []> THREAD_LOCAL_BYTES =
            FastThreadLocal.withInitial((Supplier<byte[]>) () -> new byte[128]);

    private static String[] splitUntilDirect(ByteBuffer buffer, byte delimiter, byte endDelimiter) {
        // the amount of bytes that we're going to process
        int end = buffer.remaining();
        if (end == 0) {
            return EMPTY_STRING_ARRAY;
        }
        final int originalPosition = buffer.position();

        // Per-thread scratch array, grown when the headers do not fit
        byte[] array = THREAD_LOCAL_BYTES.get();
        // trying to fill the buffer
        buffer.get(array, 0, Math.min(array.length, end));

        int splits = 1;

        // Algorithm to get the position of the separators
        for (int i = 0; i < end; i++) {
            final byte b = array[i];
            if (b == endDelimiter) {
                // Bytes read past the terminator are returned to the buffer by resetting the
                // position to just after it. With no terminator, all bytes remain consumed.
                buffer.position(originalPosition + i + 1);
                end = i; // end of strings to be extracted
                break;
            }

            if (b == delimiter) {
                splits++;
            }

            final int l = array.length;
            // When the scan reaches the last byte read so far, the array is doubled and the next
            // chunk is read. For example, with 300 bytes remaining: 128 are read, then 128 more at
            // i = 127, then min(256, 44) = 44 at i = 255.
            if (i == l - 1) {
                array = Arrays.copyOf(array, l * 2);
                // trying to fill the buffer
                buffer.get(array, l, Math.min(l, end - l));
                THREAD_LOCAL_BYTES.set(array);
            }
        }

        // The terminator was the first byte.
        if (end == 0) {
            return EMPTY_STRING_ARRAY;
        }

        return extractStrings(delimiter, array, 0, end, splits);
    }

    /**
     * Extract strings from {@code array}, searching from {@code start} up to
     * {@code end}.
     */
    private static String[] extractStrings(final byte delimiter, final byte[] array,
                                           final int start, final int end, final int splits) {
        // Algorithm to extract Strings
        final String[] result = new String[splits];
        // splits must equal the number of delimiters in the range plus one. A trailing delimiter
        // yields an empty final string. For example, "a" 2 2 "b" gives ["a", "", "b"].
        int s = start;
        int p = 0;
        for (int i = start; i < end; i++) {
            if (array[i] == delimiter) {
                result[p] = CharsetUtils.bytesUTF8ToString(array, s, i - s);
                p++;
                s = i + 1;
            }
        }

        // Final string
        result[p] = CharsetUtils.bytesUTF8ToString(array, s, end - s);
        return result;
    }
}
