package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.SystemProperties;
import com.dortaria.diffusion.exceptions.InboundMessageException;
import com.dortaria.diffusion.nio.buffers.ByteBufferPool;
import com.dortaria.diffusion.nio.buffers.ByteBuffers;

import java.nio.ByteBuffer;

/**
 * Base message unpacking class.
 *
 */

public class MessageUnpacker {

    /**
     * Maximum message size allowed.
     */
    private static int theMaximumMessageSize = -1;


    /**
     * Interrogates the header of a prospective message to determine the
     * message type contained in it. Can be used to determine the requisite
     * capabilities to unpack a message.
     *
     * @param buffer the input ByteBuffer
     * @throws InboundMessageException if the message type cannot be determined
     * @return the message type byte
     */
    public static byte getMessageType(final ByteBuffer buffer)
            throws InboundMessageException {

        //
        // First check the incoming message size to make sure that we have at least a
        // header to read from...
        //
        if (buffer.limit() < MessageUtils.getStaticHeaderLength()) {
            // This check comes first so that the length field read next lies within the buffer
            // limit.
            throw new InboundMessageException("Short Message - only " + buffer.limit() + " bytes");
        }

        //
        // Next check the max message size setting
        //
        int messageSize = MessageUtils.getMessageLength(buffer);
        // The declared length is checked, not the buffer limit.
        if (messageSize > getMaximumMessageSize()) {
            throw new InboundMessageException("Message of size "
                    + messageSize + " received - exceeds maximum message size of " + getMaximumMessageSize());
        }

        //
        // Finally read the message type
        //
        return MessageUtils.getMessageType(buffer);
    }


    /**
     * Used for determining which buffer pool to use to obtain a buffer for
     * the message part of a wire inbound message. Used by subclasses that
     * have reason to create a new message data object.
     *
     * @param buffer the byte buffer containing the packed data.
     * @throws InboundMessageException is one occurs during unpacking.
     * @return the ByteBufferPool containing buffers of a suitable size for
     *         the message.
     */
    public static ByteBufferPool getPoolForMessage(final ByteBuffer buffer)
            throws InboundMessageException {

        // Get the input message size
        int messageSize = MessageUtils.getMessageLength(buffer);

        // Locate a suitably sized pool
        ByteBufferPool pool = ByteBuffers.getPool(messageSize);
        // A null pool means no pool has buffers large enough for the declared length.
        if (pool == null) {
            throw new InboundMessageException("Unable to find a suitable buffer pool "
            		+ "for an inbound message of length " + messageSize);
        }

        return pool;
    }

    /**
     * Helper for quick determination of the maximum message size setting.
     *
     * @return the maximum message size setting for this VM.
     */
    private static int getMaximumMessageSize() {

        // Check for the first time
        if (theMaximumMessageSize < 0) {
            // Read once and cached, so later changes to the property are not seen. If the property
            // is negative, it is read again on every call.
            theMaximumMessageSize = SystemProperties.getMaximumMessageSize();
        }

        return theMaximumMessageSize;
    }
}
