package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageChannelClosedReason;

import java.io.IOException;
import java.util.function.Consumer;

/**
 * A connection on which messages can be sent.
 */
public interface OutboundConnection {

    /**
     * Obtain the response from the pending connection.
     *
     * @return the response.
     */
    ConnectionResponse getResponse();

    /**
     * Close the connection once any queued messages are flushed.
     */
    void close();

    /**
     * Close the connection now.
     */
    void abort();

    /**
     * Close the connection, for a reason.
     *
     * @param reason - the reason
     * @param cause - the cause
     */
    void closeConnection(MessageChannelClosedReason reason, Throwable cause);

    /**
     * Queue a message for sending.
     *
     * @param message - the message.
     */
    void sendMessage(Message message);

    /**
     * Reconnect to the server.
     *
     * @param consumer consumer of connection response
     * @throws IOException if the connection fails
     */
    void reconnect(Consumer<ConnectionResponse> consumer) throws IOException;
}
