package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.message.ClientPingMessage;
import com.dortaria.diffusion.api.message.MessageException;

import java.nio.ByteBuffer;

/**
 * Represents the Client Ping message, which carries its creation time so that
 * the round trip time can be measured when it is returned.
 *
 */

public final class ClientPingMessageImpl extends PingMessageImpl implements ClientPingMessage {

    /**
     * @param buffer the ByteBuffer to unpack (assumes offset to start of
     *        incoming message).
     * @throws MessageException
     *             on error
     */
    public ClientPingMessageImpl(final ByteBuffer buffer)
            throws MessageException {
        super(MessageTypes.PING_CLIENT, buffer);
    }

    /**
     * Constructor for creation of a new ping message object with the current
     * creation time.
     */
    public ClientPingMessageImpl() throws MessageException {
        super(MessageTypes.PING_CLIENT);
    }

    /**
     * Constructor for creation of a new message object with a specified
     * creation time.
     */
    public ClientPingMessageImpl(final long creationTime) throws MessageException {
        super(MessageTypes.PING_CLIENT, creationTime);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isClientPingMessage() {
        return true;
    }
}
