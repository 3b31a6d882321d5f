package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.client.session.AuthenticationException;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.message.InternalMessage;
import com.dortaria.diffusion.message.MessageChannelClosedReason;
import com.dortaria.diffusion.utils.function.Consumer;

import java.io.IOException;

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
     * Fail the connection.
     *
     * @param reason - the reason
     * @param cause - the cause
     */
    void failConnection(MessageChannelClosedReason reason, Throwable cause);

    /**
     * Queue a message for sending.
     *
     * @param message - the message.
     * @param priority
     */
    void sendMessage(InternalMessage message, MessagePriority priority);

    /**
     * Protocol 4 reconnection.
     *
     * @param connectionAddress
     * @param credentials
     * @throws IOException
     * @throws AuthenticationException
     */
    void protocol4Reconnect(String connectionAddress, Credentials credentials)
    throws IOException, AuthenticationException;

    /**
     * Reconnect to the server.
     *
     * @param consumer consumer of connection response
     * @throws IOException if the connection fails
     */
    void reconnect(Consumer<ConnectionResponse> consumer) throws IOException;
}
