package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.SystemProperties;
import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.nio.buffers.ByteBufferPool;
import com.dortaria.diffusion.nio.buffers.ByteBuffers;
import com.dortaria.diffusion.nio.buffers.PoolBuffer;

import java.nio.ByteBuffer;

/**
 * Various message utilities.
 *
 */

public final class MessageUtils {

    /**
     * Message size dependent header handling.
     */
    private static MessageHandler theMessageHandler = null;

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
}
