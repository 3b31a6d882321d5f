package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.SystemProperties;
import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.nio.buffers.ByteBufferPool;
import com.dortaria.diffusion.nio.buffers.ByteBuffers;
import com.dortaria.diffusion.nio.buffers.PoolBuffer;
import com.dortaria.diffusion.utils.utf8.CharsetUtils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Various message utilities.
 *
 */

public final class MessageUtils {

    /**
     * Message size dependent header handling.
     */
    private static volatile MessageHandler theMessageHandler = null;

    /**
     * Display form of the field delimiter.
     */
    public static final String FIELD_DELIMITER_DISPLAY = "<FD>";

    /**
     * Display form of the record delimiter.
     */
    public static final String RECORD_DELIMITER_DISPLAY = "<RD>";

    /**
     * Display form of the message delimiter.
     */
    public static final String MESSAGE_DELIMITER_DISPLAY = "<MD>";

    /**
     * The record delimiter as a string.
     */
    public static final String RECORD_DELIMITER_STRING = Character.toString('\u0001');

    /**
     * The field delimiter as a string.
     */
    public static final String FIELD_DELIMITER_STRING = Character.toString('\u0002');

    /**
     * Empty private constructor.
     */
    private MessageUtils() {
        // Do nothing!
    }

    /**
     * Initialises and returns the message handler.
     */
    private static MessageHandler getMessageHandler() {

        if (theMessageHandler == null) {

            synchronized (MessageUtils.class) {

                if (theMessageHandler == null) {

                    // The handler is chosen by the configured message length size
                    int messageLengthSize =
                        SystemProperties.getMessageLengthSize();
                    if (messageLengthSize == 4) {
                        theMessageHandler = new MessageHandler4();
                    } else if (messageLengthSize == 2) {
                        theMessageHandler = new MessageHandler2();
                    } else {
                        theMessageHandler = new MessageHandler1();
                    }
                }
            }
        }

        return theMessageHandler;
    }

    /**
     * Get the number of bytes used by the message length field.
     *
     * @return the size of the message length field.
     */
    public static int getMessageLengthSize() {
        return getMessageHandler().getMessageLengthSize();
    }

    /**
     * Set the number of bytes used by the message length field, replacing
     * the message handler with the one for that size.
     *
     * @param size the size of the message length field: 1, 2 or 4.
     */
    public static void setMessageLengthSize(int size) {
        synchronized (MessageUtils.class) {
            if (size == 4) {
                theMessageHandler = new MessageHandler4();
            } else if (size == 2) {
                theMessageHandler = new MessageHandler2();
            } else {
                theMessageHandler = new MessageHandler1();
            }
        }
    }


    /**
     * Get the static header length.
     *
     * @return the static header length.
     */
    public static int getStaticHeaderLength() {
        return getMessageHandler().getStaticHeaderLength();
    }

    /**
     * Converts a string using <FD> and <RD> display markers to one
     * delimited with field and record delimiters.
     *
     * @param in the input string.
     * @return the converted string.
     */
    public static String stringToInternalFormat(final String in) {

        if (in == null) {
            return "";
        }

        String tmp = in.replaceAll(FIELD_DELIMITER_DISPLAY, Message.FIELD_DELIMITER_STRING);
        return tmp.replaceAll(RECORD_DELIMITER_DISPLAY, RECORD_DELIMITER_STRING);
    }

    /**
     * Formats a string using <FD> and <RD> to display field and record
     * delimiters.
     *
     * @param in the internal format input.
     * @return the display format string.
     */
    public static String stringToDisplayFormat(String in) {

        String tmp = in.replaceAll(Message.FIELD_DELIMITER_STRING, FIELD_DELIMITER_DISPLAY);
        return tmp.replaceAll(RECORD_DELIMITER_STRING, RECORD_DELIMITER_DISPLAY);
    }


    /**
     * Get the message length as indicated in the supplied ByteBuffer. Note
     * that the ByteBuffer position must be aligned to the beginning of the
     * message.
     *
     * @param buffer the ByteBuffer to look in.
     * @return the message length, in bytes.
     */
    public static int getMessageLength(final ByteBuffer buffer) {
        return getMessageHandler().getMessageLength(buffer);
    }

    /**
     * Insert the given length into the message header of a ByteBuffer.
     *
     * @param buffer the ByteBuffer to update with the length.
     * @param length the length to write, in bytes.
     * @throws MessageException if the length cannot be set.
     */
    public static void setMessageLength(final ByteBuffer buffer,
            final int length) throws MessageException {
        getMessageHandler().setMessageLength(buffer, length);
    }


    /**
     * Update the message type field of a ByteBuffer.
     *
     * @param buffer the ByteBuffer to update
     * @param type the type to set.
     */
    static void setMessageType(final ByteBuffer buffer, final byte type) {
        getMessageHandler().setMessageType(buffer, type);
    }

    /**
     * Determines the message type byte of a message whose system header
     * is entirely contained in a byte buffer.
     *
     * @param buffer the ByteBuffer to read
     * @return the type of the message in the buffer.
     */
    public static byte getMessageType(final ByteBuffer buffer) {
        return getMessageHandler().getMessageType(buffer);
    }


    /**
     * Update the message encoding field of a ByteBuffer.
     *
     * @param buffer the ByteBuffer to update
     * @param type the encoding to set.
     */
    public static void setMessageEncoding(
            final ByteBuffer buffer, final byte type) {
        getMessageHandler().setMessageEncoding(buffer, type);
    }

    /**
     * Determines the message encoding type of a message whose system header
     * is entirely contained in a byte buffer.
     *
     * @param buffer the ByteBuffer to read
     * @return the encoding of the message in the buffer.
     */
    public static byte getMessageEncoding(final ByteBuffer buffer) {
        return getMessageHandler().getMessageEncoding(buffer);
    }


    /**
     * Get the minimum maximum message size.
     *
     * @return the minimum maximum message size.
     */
    public static int getMinimumMaximumMessageSize() {
        return getMessageHandler().getMinimumMaximumMessageSize();
    }


    /**
     * Get the maximum maximum message size.
     *
     * @return the maximum maximum message size.
     */
    public static int getMaximumMaximumMessageSize() {
        return getMessageHandler().getMaximumMaximumMessageSize();
    }


    /**
     * Copy the header of a ByteBuffer into a new one.
     *
     * @param source the source ByteBuffer.
     * @param target the target ByteBuffer.
     * @param headerLength the length, in bytes, of the
     *        header.
     * @throws MessageException on error.
     */
    public static void copyMessageHeader(
            final ByteBuffer source,
            final ByteBuffer target,
            final int headerLength)
        throws MessageException {

        try {
            // Reset the limit for the output buffer.
            target.limit(headerLength);

            for (int i = 0; i < headerLength; i++) {
                target.put(i, source.get(i));
            }
            target.position(headerLength);

        } catch (Throwable t) {
            throw new MessageException("Error copying message header", t);
        }
    }

    /**
     * Copy a message body (not header) from one ByteBuffer to another.
     * Sets the output buffer limit, message length and encoding. After
     * completion of this method, the input buffer position is restored
     * to its original value.
     *
     * @param in the input buffer.
     * @param inputHeaderLength the input header length.
     * @param out the output buffer
     * @param outputHeaderLength the output header length.
     * @throws MessageException on error.
     */
    static void copyMessageBody(ByteBuffer in,
                                final int inputHeaderLength,
                                ByteBuffer out,
                                final int outputHeaderLength)
        throws MessageException {

        int inputPosition = in.position();

        try {
            //
            // Just copy the entire body byte-wise
            //
            int outputBodyLength = in.limit() - inputHeaderLength;

            //
            // Set the limit, position and length
            //
            int newMessageLength = outputHeaderLength + outputBodyLength;
            try {

                out.limit(newMessageLength);
                setMessageLength(out, newMessageLength);

            } catch (Throwable t) {

                //
                // Too big to fit in the output buffer
                //
                throw new MessageException("Message Buffer Limit Exceeded ("
                        + newMessageLength + ")", t);
            }

            //
            // Set the input/output buffer position
            //
            in.position(inputHeaderLength);
            out.position(outputHeaderLength);

            //
            // Copy the entire body into the output
            //
            out.put(in);
            setMessageEncoding(out, MessageUtils.getMessageEncoding(in));

        } catch (Throwable t) {

            throw new MessageException("Unable to copy message body", t);

        } finally {

            in.position(inputPosition);
        }
    }


    /**
     * Calculate the initial size of a message buffer: the static header, each
     * header with its delimiter and the requested capacity for data.
     *
     * @param capacity the capacity required for data.
     * @param headers the headers the message starts with.
     * @return the initial buffer size, in bytes.
     */
    public static int calculateInitialMessageSize(int capacity, String... headers) {
        int size = getStaticHeaderLength() + capacity;
        for (String header : headers) {
            if (header != null) {
                size += header.getBytes(StandardCharsets.UTF_8).length;
            }
            size++;
        }
        return size;
    }

    /**
     * Count how many of the next bytes of a buffer can be copied without
     * splitting a UTF-8 character. The buffer's position is not changed.
     *
     * @param buffer the buffer, positioned at the first byte to copy.
     * @param count the largest number of bytes wanted.
     * @return count, less the leading bytes of a character that would be split.
     */
    public static int bytesToCopy(ByteBuffer buffer, int count) {
        int start = buffer.position();
        int end = start + count;
        if (end >= buffer.limit()) {
            return count;
        }
        // Step back over continuation bytes (10xxxxxx) to the start of the split character.
        int cut = end;
        while (cut > start && (buffer.get(cut) & 0xC0) == 0x80) {
            cut--;
        }
        return cut > start ? cut - start : count;
    }

    /**
     * Copy bytes from an absolute offset of one buffer into another without
     * moving the source buffer's position or limit.
     *
     * @param source the buffer to copy from.
     * @param target the buffer to copy into, at its position.
     * @param offset the absolute offset in the source.
     * @param length the number of bytes to copy.
     */
    public static void threadSafePut(ByteBuffer source, ByteBuffer target, int offset, int length) {
        ByteBuffer view = source.duplicate();
        view.limit(offset + length);
        view.position(offset);
        target.put(view);
    }

    /**
     * Lock a message and return a locked copy of it that can be written to
     * many connections. Messages other than topic messages are returned as they are.
     *
     * @param message the message.
     * @return the locked copy.
     * @throws MessageException if the message cannot be copied.
     */
    public static Message duplicateLockedMessage(Message message) throws MessageException {
        ((MessageImpl) message).setLocked(true);
        if (!message.isTopicMessage()) {
            return message;
        }
        TopicMessageImpl copy = ((TopicMessageImpl) message).duplicateInternal();
        copy.setLocked(true);
        return copy;
    }

    /**
     * Get a suitable buffer from a pool.
     *
     * @param messageSize the required message size.
     * @param pool the buffer pool.
     * @throws MessageException if there's a problem getting the buffer.
     * @return the buffer.
     */
    public static PoolBuffer getMessageBuffer(
                            int messageSize,
                            ByteBufferPool pool)
                        throws MessageException {

        //
        // Use the pool provided unless it is not large enough to
        // accommodate a message of the required size, in which case
        // another pool must be found.
        //
        ByteBufferPool actualPool = pool;
        if (messageSize > pool.getBufferSize()) {

            // Attempt to locate a pool that will support the message size
            actualPool = ByteBuffers.getPool(messageSize);

            // If we can't locate a pool then bomb out - no point continuing
            if (actualPool == null) {
                throw new MessageException(pool + " is insufficient and there is no suitable "
                        + "alternative buffer pool available to accomodate a message of size " + messageSize);
            }
        }

        // Attempt to get a buffer
        PoolBuffer result = null;
        try {
            result = actualPool.getBuffer();
        } catch (Exception e) {

            throw new MessageException("Unable to obtain buffer from pool "
                                    + actualPool + " to decompress message", e);
        }

        return result;
    }

    private static final String[] EMPTY_STRING_ARRAY = new String[0];

    /**
     * Parse a message into an array of strings.
     *
     * @param buffer
     *            the buffer containing the message.
     * @param delimiter
     *            the byte separating the strings.
     * @param endDelimiter
     *            the byte to stop reading at.
     * @return an array of strings from the buffer until <code>endDelimiter</code>
     *         occurs.
     */
    public static String[] splitUntil(ByteBuffer buffer, byte delimiter, byte endDelimiter) {
        // Heap buffers are scanned in place. Direct buffers are first copied into a per-thread
        // array.
        if (buffer.hasArray()) {
            return splitUntilHeap(buffer, delimiter, endDelimiter);
        }
        else {
            return splitUntilDirect(buffer, delimiter, endDelimiter);
        }
    }

    private static String[] splitUntilHeap(ByteBuffer buffer, byte delimiter, byte endDelimiter) {

        int position = buffer.position();
        int limit    = buffer.limit();

        // No bytes left: returns an empty array and leaves the position unchanged.
        if (position == limit) {
            return EMPTY_STRING_ARRAY;
        }

        final byte  buf[]        = buffer.array();
        final int   arrayOffset  = buffer.arrayOffset();

        int start                = arrayOffset + position;
        int i                    = start;
        int end                  = arrayOffset + limit;
        // If no end delimiter is found, every remaining byte is consumed and the position moves to
        // limit.
        int finalPosition        = limit;

        // n delimiters produce n + 1 strings.
        int     splits           = 1;           // See below
        int     b;

        while (i < end) {
            b = buf[i];
            if (b == endDelimiter) {
                end = i;
                // Converts from an array index to a buffer position just past the end delimiter.
                // With offset 10 and the delimiter at array index 15, the position becomes 6.
                finalPosition = end - arrayOffset + 1;
                break;
            }
            // Count one more string for each delimiter found
            splits += b == delimiter ? 1 : 0;
            i++;
        }

        buffer.position(finalPosition);

        // Empty message case
        if (end == start) {
            return EMPTY_STRING_ARRAY;
        }

        return extractStrings(delimiter, buf, start, end, splits);

    }

    /**
     * Reused per thread and grown by doubling. It is never shrunk.
     */
    private static final ThreadLocal<byte[]> THREAD_LOCAL_BYTES = new ThreadLocal<byte[]>() {
        @Override
        protected byte [] initialValue() {
            return new byte[128];
        }
    };

    private static String[] splitUntilDirect(ByteBuffer buffer, byte delimiter, byte endDelimiter) {

        int chunkLength = buffer.remaining();

        if (chunkLength == 0) {
            return EMPTY_STRING_ARRAY;
        }

        int             bufPosition = buffer.position();
        byte            b;
        byte [] buf = THREAD_LOCAL_BYTES.get();
        // Copies at most buf.length bytes now. More are read only when the scan reaches the end of
        // the array.
        buffer.get(buf, 0, Math.min(buf.length, chunkLength));

        int splits = 1;

        for (int i = 0; i < chunkLength; i++) {
            b = buf[i];
            if (b == endDelimiter) {
                chunkLength = i;
                buffer.position(bufPosition + chunkLength + 1);
                break;
            }
            splits += b == delimiter ? 1 : 0;
            // Grow the thread local array and read more when it is exhausted
            if (i == buf.length - 1) {
                int length = buf.length;
                buf = Arrays.copyOf(buf, length * 2);
                buffer.get(buf, length, Math.min(length, chunkLength - length));
                // The grown array is kept so later calls on this thread start with it.
                THREAD_LOCAL_BYTES.set(buf);
            }
        }

        // Empty message case
        if (chunkLength == 0) {
            return EMPTY_STRING_ARRAY;
        }

        return extractStrings(delimiter, buf, 0, chunkLength, splits);
    }

    private static String[] extractStrings(byte delimiter, byte[] array, int start, int end, int splits) {
        // A trailing delimiter yields an empty last string: "a", delimiter gives ["a", ""].
        String  result[] = new String[splits];
        int     s = start;
        for (int i = start, p = 0; i < end; i++) {
            if (array[i] == delimiter) {
                result[p] = CharsetUtils.bytesUTF8ToString(array, s, i - s);
                p++;
                s = i + 1;
            }
        }
        // Add the remains of the message
        result[result.length - 1] = CharsetUtils.bytesUTF8ToString(array, s, end - s);
        return result;
    }
}
