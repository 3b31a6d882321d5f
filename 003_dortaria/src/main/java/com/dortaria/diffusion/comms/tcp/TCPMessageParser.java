package com.dortaria.diffusion.comms.tcp;

import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.io.message.MessageParser;
import com.dortaria.diffusion.message.MessageUtils;

import java.nio.ByteBuffer;

/**
 * Abstract Diffusion message parser.
 *
 */
public abstract class TCPMessageParser implements MessageParser {

    /* Maximum safe message size (static) */
    private static int theMaximumMessageSize = -1;

    /**
     * Gets the maximum safe message size.
     *
     * @return the maximum message size
     */
    protected static int getMaximumMessageSize() {
        // A negative value means the limit has not been read yet. It is fetched from DiffusionVM
        // once and cached, but a negative value from DiffusionVM would be fetched again on every
        // call.
        if (theMaximumMessageSize < 0) {
            theMaximumMessageSize = DiffusionVM.INSTANCE.getMaximumMessageSize();
        }
        return theMaximumMessageSize;
    }

    /**
     * Screen the buffer before calling the generic getMessageType function
     * performs checks on message sizes etc.
     *
     * @param buffer the buffer to parse
     * @return the message type
     * @throws DiffusionException On error
     */
    public static byte getMessageType(ByteBuffer buffer)
            throws DiffusionException {
        // Both the length and the type are read from the static header, so a buffer shorter than
        // that header is rejected before either read.
        if (buffer.limit() < MessageUtils.getStaticHeaderLength()) {
            throw new DiffusionException("Short Message - only " + buffer.limit()
                    + " bytes");
        }
        int msgSize = MessageUtils.getMessageLength(buffer);
        // The check is strictly greater-than, so a message exactly at the maximum size is
        // accepted.
        if (msgSize > getMaximumMessageSize()) {
            throw new DiffusionException("Message of size " + msgSize
                    + " received - "
                    + "exceeds maximum message size of "
                    + getMaximumMessageSize());
        }
        byte messageType = MessageUtils.getMessageType(buffer);
        return messageType;
    }
}
