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

/**
 * A parsed, read-only fetch reply: the headers are followed by a raw body. The first header is the
 * topic path. It cannot be written back out, and both write methods throw.
 */
public final class Protocol4FetchReplyMessage implements Message {

    private static final String[] EMPTY_STRING_ARRAY = new String[0];

    private final String[] headers;
    private final IBytes body;
    private final int size;

    /**
     * Create a new {@link Protocol4FetchReplyMessage} from {@code buffer}.
     *
     * @param buffer
     *            the message bytes
     * @return a new {@link Protocol4FetchReplyMessage}
     * @throws ParseMessageException
     *             if the message is incorrectly formed
     */
    public static Protocol4FetchReplyMessage parseProtocol4FetchReplyMessage(ByteBuffer buffer)
            throws ParseMessageException {
        return new Protocol4FetchReplyMessage(buffer);
    }

    /**
     * Private constructor.
     *
     * @param buffer
     *            the message bytes
     * @throws ParseMessageException
     *             if the message is incorrectly formed
     */
    private Protocol4FetchReplyMessage(ByteBuffer buffer) throws ParseMessageException {
        // Recorded before parsing moves the position, so the size covers the headers, the
        // terminator and the body.
        size = buffer.remaining();
        // headers are separated by 0x02 and terminated by 0x01
        headers = splitUntil(buffer, (byte) 2, (byte) 1);
        // An empty buffer, or one whose first byte is the terminator, yields no headers and is
        // rejected.
        if (headers.length < 1) {
            throw new ParseMessageException(headers.length + " headers provided but at least one required");
        }
        // Copies the rest of the buffer into a fresh heap buffer, so the body does not share the
        // caller's buffer. It is then rewound so the copy is read from its start.
        final ByteBuffer bb = ByteBuffer.allocate(buffer.remaining());
        bb.put(buffer);
        bb.position(0);
        body = ByteBufferIBytes.wrapBuffer(bb);
    }

    public byte getMessageType() {
        return 34;
    }

    /** Return the topic path sent by a client in a FETCH. */
    public String getTopicPath() {
        return headers[0];
    }

    public IBytes getBody() {
        return body;
    }

    @Override
    public int bodySize() {
        return body.length();
    }

    @Override
    public int size(ConnectionInfo connectionInfo) {
        return size;
    }

    /**
     * Return the user headers, as extracted from the incoming fetch message. The first header is the topic path, and
     * is therefore filtered out from this list.
     */
    public List<String> getUserHeaders() {
        // Skips the topic path. With exactly one header this is an empty, fixed-size list.
        return Arrays.asList(Arrays.copyOfRange(headers, 1, headers.length));
    }

    @Override
    public void write(ByteBuffer buffer, ConnectionInfo connectionInfo) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeWithPollingHeader(OutputStream out, ConnectionInfo connectionInfo) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(100);
        sb.append(MessageTypes.getMessageTypeName(getMessageType()));
        sb.append(' ');
        sb.append(Arrays.asList(headers));
        sb.append(' ');
        sb.append(body.length());
        final int maximumBytes = 100;
        sb.append(" bytes [");
        // The hex dump is capped at 100 bytes, and "..." marks a longer body.
        body.appendHex(sb, maximumBytes);
        if (body.length() > maximumBytes) {
            sb.append("] ...");
        }
        else {
            sb.append(']');
        }
        return sb.toString();
    }

    /**
     * Splits right up to and including a {@code endDelimiter}.
     */
    static String[] splitUntil(ByteBuffer buffer, byte delimiter, byte endDelimiter) {
        // Heap buffers are scanned in place. Direct buffers are first copied into a per-thread
        // scratch array.
        if (buffer.hasArray()) {
            return splitUntilHeap(buffer, delimiter, endDelimiter);
        }
        else {
            return splitUntilDirect(buffer, delimiter, endDelimiter);
        }
    }

    private static String[] splitUntilHeap(ByteBuffer buffer, byte delimiter, byte endDelimiter) {
        final int position = buffer.position();
        final int limit = buffer.limit();
        if (position == limit) {
            return EMPTY_STRING_ARRAY;
        }
        final byte[] array = buffer.array();
        final int arrayOffset = buffer.arrayOffset();
        int start = arrayOffset + position;
        int end = arrayOffset + limit;
        int finalPosition = limit;
        // One more string than delimiters: "a\2b\1" gives 2.
        int splits = 1;
        for (int i = start; i < end; i++) {
            final byte b = array[i];
            if (b == endDelimiter) {
                // Converts the array index back to a buffer position. With arrayOffset 4 and the
                // terminator at array index 7, the position becomes 4. With no terminator, the
                // whole remainder is consumed as headers.
                finalPosition = i + 1 - arrayOffset;
                end = i;
                break;
            }
            splits += b == delimiter ? 1 : 0;
        }
        buffer.position(finalPosition);
        // The terminator was the first byte. The buffer still advances past it.
        if (end == start) {
            return EMPTY_STRING_ARRAY;
        }
        else {
            return extractStrings(delimiter, array, start, end, splits);
        }
    }

    private static final FastThreadLocal<byte[]> THREAD_LOCAL_BYTES = FastThreadLocal.withInitial(() -> new byte[128]);

    private static String[] splitUntilDirect(ByteBuffer buffer, byte delimiter, byte endDelimiter) {
        int end = buffer.remaining();
        if (end == 0) {
            return EMPTY_STRING_ARRAY;
        }
        final int originalPosition = buffer.position();
        // The scratch array is reused per thread and may be larger than needed. Only the first end
        // bytes are read.
        byte[] array = THREAD_LOCAL_BYTES.get();
        buffer.get(array, 0, Math.min(array.length, end));
        int splits = 1;
        for (int i = 0; i < end; i++) {
            final byte b = array[i];
            if (b == endDelimiter) {
                buffer.position(originalPosition + i + 1);
                end = i;
                break;
            }
            else {
                splits += (b == delimiter ? 1 : 0);
                final int l = array.length;
                if (i == l - 1) {
                    // grow the thread-local scratch array and read the next chunk
                    array = Arrays.copyOf(array, l * 2);
                    // Reads the next chunk into the new half. With 300 bytes remaining: 128 are
                    // read first, then 128 when growing to 256, then min(256, 44) = 44 when
                    // growing to 512.
                    buffer.get(array, l, Math.min(l, end - l));
                    // The grown array is kept, so later calls on this thread start at that size.
                    THREAD_LOCAL_BYTES.set(array);
                }
            }
        }
        if (end == 0) {
            return EMPTY_STRING_ARRAY;
        }
        else {
            return extractStrings(delimiter, array, 0, end, splits);
        }
    }

    /**
     * Extract split strings.
     *
     * @param delimiter
     *            string delimiter
     * @param array
     *            input array
     * @param start
     *            array start
     * @param end
     *            array end
     * @param splits
     *            number of splits to create
     * @return the split strings from array using delimited
     */
    private static String[] extractStrings(byte delimiter, final byte[] array, int start, int end, int splits) {
        // splits must equal the delimiter count in [start, end) plus one, or the result array
        // overflows or keeps null slots. Adjacent delimiters give empty strings: "a\2\2b" becomes
        // ["a", "", "b"].
        final String[] result = new String[splits];
        int s = start;
        int p = 0; // position in result
        for (int i = start; i < end; i++) {
            if (array[i] == delimiter) {
                result[p] = CharsetUtils.bytesUTF8ToString(array, s, (i - s));
                p++;
                s = i + 1;
            }
        }
        result[p] = CharsetUtils.bytesUTF8ToString(array, s, (end - s));
        return result;
    }
}
