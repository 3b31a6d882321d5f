package com.dortaria.diffusion.message;

import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.content.encoding.ZlibCompression;
import com.dortaria.diffusion.io.bytes.ByteBufferIBytes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.util.concurrent.threads.FastThreadLocal;
import com.dortaria.diffusion.utils.CharsetUtils;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.zip.DataFormatException;

/**
 * Protocol 4 messages relating to topics.
 */
public final class Protocol4TopicMessage implements InternalMessage {
    private static final String[] EMPTY_STRING_ARRAY = new String[0];

    private final byte messageType;
    private final String[] headers;
    private final IBytes body;
    private final int size;

    /**
     * @param encoding the content encoding
     * @param buffer the buffer
     * @return parsed message
     * @throws ParseMessageException if the message cannot be parsed
     */
    public static Protocol4TopicMessage parseProtocol4LoadMessage(MessageEncoding encoding, ByteBuffer buffer)
            throws ParseMessageException {
        return new Protocol4TopicMessage((byte) 20, encoding, buffer);
    }

    /**
     * @param encoding the content encoding
     * @param buffer the buffer
     * @return parsed message
     * @throws ParseMessageException if the message cannot be parsed
     */
    public static Protocol4TopicMessage parseProtocol4DeltaMessage(MessageEncoding encoding, ByteBuffer buffer)
            throws ParseMessageException {
        return new Protocol4TopicMessage((byte) 21, encoding, buffer);
    }

    /**
     * @param encoding the content encoding
     * @param buffer the buffer
     * @return parsed message
     * @throws ParseMessageException if the message cannot be parsed
     */
    public static Protocol4TopicMessage parseProtocol4FetchReplyMessage(MessageEncoding encoding, ByteBuffer buffer)
            throws ParseMessageException {
        return new Protocol4TopicMessage((byte) 34, encoding, buffer);
    }

    private Protocol4TopicMessage(byte type, MessageEncoding encoding, ByteBuffer buffer)
            throws ParseMessageException {
        // The size covers the whole buffer, headers and body included
        size = buffer.limit();
        // Headers run up to the first end delimiter (1) and are split on 2. The buffer is left
        // just past the end delimiter, so the body is whatever remains. For example, a\2b\1xyz
        // gives headers [a, b] and body xyz.
        headers = splitUntil(buffer, (byte) 2, (byte) 1);
        // Headers are empty when the buffer has no bytes left or starts with the end delimiter.
        // getTopicPath relies on headers[0] existing.
        if (headers.length < 1) {
            throw new ParseMessageException(headers.length + " headers provided but at least one required");
        }
        messageType = type;

        if (encoding == MessageEncoding.ZLIB) {
            // Only the bytes after the headers are decompressed. A corrupt stream is reported as a
            // ParseMessageException.
            final byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            try {
                body = ZlibCompression.forThread().decompress(bytes, 0, bytes.length).toIBytes();
            } catch (DataFormatException e) {
                throw new ParseMessageException("Failed to decompress message", e);
            }
        } else {
            // Copies the rest into a fresh heap buffer so the body does not share the caller's
            // buffer. The put leaves the source at its limit.
            final ByteBuffer bb = ByteBuffer.allocate(buffer.remaining());
            bb.put(buffer);
            // Rewinds after the put so the body covers every copied byte.
            bb.position(0);
            body = ByteBufferIBytes.wrapBuffer(bb);
        }
    }

    @Override
    public byte getMessageType() {
        return messageType;
    }

    /**
     * @return path of the message
     */
    public String getTopicPath() {
        return headers[0];
    }

    public IBytes getBody() {
        return body;
    }

    @Override
    public int reportedSize() {
        return 6 + size;
    }

    @Override
    public int size(ConnectionInfo connectionInfo) {
        return size;
    }

    /**
     * @return the (unparsed) user headers.
     */
    public List<String> getUserHeaders() {
        // Skips the topic path. The list is a fixed-size view of a fresh copy, so callers cannot
        // change the stored headers.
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
        sb.append(MessageTypes.getMessageTypeName(messageType));
        sb.append(' ');
        sb.append(Arrays.asList(headers));
        sb.append(' ');
        final IBytes bytes = body;
        sb.append(bytes.length());
        final int maximumBytes = 100;
        sb.append(" bytes [");
        // Hex output stops at 100 bytes, and the trailing "..." marks a longer body.
        bytes.appendHex(sb, maximumBytes);
        if (bytes.length() > maximumBytes) {
            sb.append("] ...");
        } else {
            sb.append(']');
        }
        return sb.toString();
    }

    /**
     * Split the ByteBuffer by a delimiter into a number of strings until an
     * end delimiter is encountered.
     *
     * @param buffer the ByteBuffer, whose position will be advanced after any
     * data has been read prior to the end delimiter
     * @param delimiter the delimiter to use
     * @param endDelimiter the delimiter to indicate no more splits
     * @return a String[] containing the split data
     */
    static String[] splitUntil(ByteBuffer buffer, byte delimiter, byte endDelimiter) {
        // Heap buffers are scanned in place. Other buffers are first copied into a per-thread
        // scratch array.
        if (buffer.hasArray()) {
            return splitUntilHeap(buffer, delimiter, endDelimiter);
        }
        return splitUntilDirect(buffer, delimiter, endDelimiter);
    }

    private static String[] splitUntilHeap(ByteBuffer buffer, byte delimiter, byte endDelimiter) {
        final int position = buffer.position();
        final int limit = buffer.limit();
        if (position == limit) {
            return EMPTY_STRING_ARRAY;
        }
        final byte[] array = buffer.array();
        final int arrayOffset = buffer.arrayOffset();
        final int start = arrayOffset + position;
        int end = arrayOffset + limit;
        // With no end delimiter, everything up to the limit is headers and the buffer is fully
        // consumed.
        int finalPosition = limit;
        int splits = 1;
        for (int i = start; i < end; i++) {
            final byte b = array[i];
            if (b == endDelimiter) {
                // Converts the array index back to a buffer position. For example, with
                // arrayOffset 4 and the end delimiter at index 9, the position becomes 6.
                finalPosition = i + 1 - arrayOffset;
                end = i;
                break;
            }
            // splits counts the delimiters plus one, which is the length of the returned array.
            splits += b == delimiter ? 1 : 0;
        }

        buffer.position(finalPosition);

        // The position has already moved past the end delimiter, even when the header is empty.
        if (end == start) {
            // header malformed
            return EMPTY_STRING_ARRAY;
        }

        return extractStrings(delimiter, array, start, end, splits);
    }

    /**
     * The scratch array starts at 128 bytes. A grown array is stored back so later calls on the
     * same thread reuse it.
     */
    private static final FastThreadLocal<byte[]> THREAD_LOCAL_BYTES = FastThreadLocal.withInitial(() -> new byte[128]);

    private static String[] splitUntilDirect(ByteBuffer buffer, byte delimiter, byte endDelimiter) {
        int end = buffer.remaining();
        if (end == 0) {
            return EMPTY_STRING_ARRAY;
        }
        final int originalPosition = buffer.position();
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
            splits += b == delimiter ? 1 : 0;
            final int l = array.length;
            // Grow the scratch array and read the next chunk when it is exhausted
            if (i == l - 1) {
                array = Arrays.copyOf(array, l * 2);
                buffer.get(array, l, Math.min(l, end - l));
                THREAD_LOCAL_BYTES.set(array);
            }
        }

        if (end == 0) {
            // header malformed
            return EMPTY_STRING_ARRAY;
        }

        return extractStrings(delimiter, array, 0, end, splits);
    }

    private static String[] extractStrings(byte delimiter, byte[] array, int start, final int end, int splits) {
        final String[] result = new String[splits];
        int s = start;
        int p = 0;
        // A trailing delimiter yields an empty final string. For example, a\2 gives [a, ""].
        for (int i = start; i < end; i++) {
            if (array[i] == delimiter) {
                final String result2 = CharsetUtils.bytesUTF8ToString(array, s, i - s);
                result[p] = result2;
                p++;
                s = i + 1;
            }
        }
        final String result3 = CharsetUtils.bytesUTF8ToString(array, s, end - s);
        result[p] = result3;
        return result;
    }
}
