package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.ParseMessageException;

/**
 * Handles the messages received by an outbound connection.
 */
public interface OutboundConnectionMessageHandler {

    /**
     * Handle a message.
     *
     * @param message the message received
     * @param connection the connection it was received on
     * @throws ParseMessageException if the message is not understood
     */
    void handleMessage(Message message, OutboundConnection connection)
        throws ParseMessageException;
}
