package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.message.InternalMessage;
import com.dortaria.diffusion.message.ParseMessageException;

/**
 * This class handles messages which are received by an outbound connection.
 *
 * It is extended to customise the handling of messages by overriding the
 * {@link #handleMessage} method.
 */
public abstract class OutboundConnectionMessageHandlerImpl
    implements OutboundConnectionMessageHandler {

    /**
     * This method handles inbound messages received by an outbound connection.
     *
     * @param message the inbound message being received
     * @param connection (outbound connection) linked to the message
     * @throws ParseMessageException if message is invalid
     */
    @Override
    public void handleMessage(
            InternalMessage message, OutboundConnection connection)
                throws ParseMessageException {
        // Message types other than these two are rejected.
        final byte messageType = message.getMessageType();
        switch (messageType) {
        case 25:
            // Type 25 messages are sent back on the same connection at normal priority.
            connection.sendMessage(message, MessagePriority.NORMAL);
            break;
        case 28:
            connection.abort();
            break;
        default:
            // OutboundConnectionImpl's listener logs this exception and fails the connection.
            throw new ParseMessageException("Unknown message type: "
                + messageType);
        }
    }
}
