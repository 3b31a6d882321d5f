package com.dortaria.diffusion.comms.connection.server;

import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.message.MessageChannel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.CompletionStage;

/**
 * The handshake with an inbound connection. The static/dynamic
 * protocol-specific implementation exists elsewhere.
 *
 */
public interface InboundHandshake extends CompletionStage<MessageChannel> {

    /**
     * Complete execution and return a response ready for transmission to the client.
     *
     * @param response ConnectionResponse
     * @param messageChannel the message channel that will be associated with this session
     * @param maximumQueueSize the session's maximum queue size
     * @return content as ByteBuffer ready for transmission
     * @throws IOException when fails to send the response
     */
    ByteBuffer complete(
        ConnectionResponse response,
        MessageChannel messageChannel,
        int maximumQueueSize) throws IOException;

    /**
     * Cancel execution and send a response to the client.
     *
     * Quietly swallows IOExceptions - should only be called
     * if the InboundHandshake does not need to be used after this call.
     *
     * @param response ConnectionResponse
     */
    void respond(ConnectionResponse response);

    /**
     * @return The number of read bytes in the request.
     */
    int getRequestBytes();

    /**
     * Add extra properties to this session.
     *
     * This is made available to the SecurityCallback implementations before the session is created.
     *
     * @param properties The new session properties.
     */
    default void putExtraSessionProperties(Map<String,String> properties) {
        // Do nothing.
    }
}
