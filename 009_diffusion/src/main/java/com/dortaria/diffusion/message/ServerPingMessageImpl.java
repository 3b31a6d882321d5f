package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.ServerPingMessage;

import java.nio.ByteBuffer;

/**
 * Represents the Server Ping message. In addition to providing creation time
 * information, it also carries the Server's response queue size as a user
 * header.
 *
 */

public final class ServerPingMessageImpl extends PingMessageImpl implements ServerPingMessage {

    /**
     * The size of the pending response queue.
     */
    private int theQueueSize;

    /**
     * @param buffer the ByteBuffer to unpack (assumes offset to start of
     *        incoming message).
     * @throws MessageException
     *             on error
     */
    public ServerPingMessageImpl(final ByteBuffer buffer)
            throws MessageException {

        // The creation time is parsed by the super constructor; the queue size sent is
        // read from getHeader(0), and stays 0 when no such header was sent.
        super((byte) 24, buffer);
        final String queueSize = getHeader(0);
        theQueueSize = queueSize == null ? 0 : Integer.parseInt(queueSize);
    }

    /**
     * Constructor for creation of a new ping message object with the current
     * creation time and a queue size of zero.
     */
    public ServerPingMessageImpl() throws MessageException {
        super((byte) 24);

        theQueueSize = 0;
        // This must follow the super constructor, which sets the fixed header first. User header 0
        // carries the queue size.
        setHeaders("0");
    }

    /**
     * Constructor for creation of a new message object with a specified
     * creation time and queue size.
     */
    public ServerPingMessageImpl(final long creationTime,
            final int queueSize) throws MessageException {
        super((byte) 24, creationTime);

        theQueueSize = queueSize;
        // For example, a queue size of 42 is sent as the user header "42".
        setHeaders(Integer.toString(queueSize));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getQueueSize() {
        return theQueueSize;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isServerPingMessage() {
        return true;
    }
}
