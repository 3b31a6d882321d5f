/*
 * Base for TCP message parsers that supplies one header check before type dispatch. getMessageType
 * rejects buffers shorter than the static header and messages whose declared length exceeds the
 * maximum message size, then returns the type byte.
 */
package com.dortaria.diffusion.comms.tcp;

import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.io.message.MessageParser;
import com.dortaria.diffusion.message.MessageUtils;

import java.nio.ByteBuffer;

public abstract class TCPMessageParser implements MessageParser {
    /**
     * -1 marks the limit as not yet read; the first call to getMaximumMessageSize fetches it from
     * DiffusionVM and keeps it for every later call.
     */
    private static int theMaximumMessageSize = -1;

    private static int getMaximumMessageSize() {
        if (theMaximumMessageSize < 0) {
            theMaximumMessageSize = DiffusionVM.INSTANCE.getMaximumMessageSize();
        }

        return theMaximumMessageSize;
    }

    /**
     * Reads the message type from the buffer.
     *
     * @param buffer
     * @return the message type
     * @throws DiffusionException if an error occurs.
     */
    public static byte getMessageType(final ByteBuffer buffer)
            throws DiffusionException {
        // Checked against the limit before any header field, such as the length, is read.
        if (buffer.limit() < MessageUtils.getStaticHeaderLength()) {
            throw new DiffusionException("Short Message - only " + buffer.limit() + " bytes");
        }

        final int messageSize = MessageUtils.getMessageLength(buffer);
        if (messageSize > getMaximumMessageSize()) {
            throw new DiffusionException(
                "Message of size " + messageSize + " received - " +
                "exceeds maximum message size of " + getMaximumMessageSize());
        }

        return MessageUtils.getMessageType(buffer);
    }
}
