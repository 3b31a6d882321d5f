/*
 * Base for the connection handlers in a chain. By default connect passes every argument unchanged
 * to the next handler, and subclasses override it to put checks in between. The two
 * connectionRejected helpers give a uniform refusal: each logs at debug level and rejects the
 * handshake with RESPONSE_REJECTED. The reconnect variant also closes the existing client.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.publisher.ClientCloseReason;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.comms.connection.ConnectionException;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.connection.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.InboundHandshake;
import com.dortaria.diffusion.io.message.MessageChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A connection state handler that just forwards requests to the next handler.
 */
abstract class AbstractConnectionHandler implements ConnectionHandler {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractConnectionHandler.class);

    @Override
    public void connect(
        ConnectionHandler next,
        InboundHandshake handshake,
        ConnectorContext connectorContext,
        ConnectionInfo connectionInfo,
        MessageChannel messageChannel,
        ConnectionState connectionState,
        TopicSet initialTopics) {
        // The next handler receives null as its own next argument; the subclasses forward the same
        // way.
        next.connect(null, handshake, connectorContext, connectionInfo, messageChannel, connectionState, initialTopics);
    }

    /**
     * Reject the connection.
     *
     * @param message    the reason
     * @param handshake  the handshake
     */
    protected final void connectionRejected(
            String message,
            InboundHandshake handshake) {
        LOG.debug("Rejecting connection: {}", message);
        ConnectionResponse response = ConnectionResponse.RESPONSE_REJECTED;
        // The message is only logged here; it is not passed in the handshake response.
        handshake.reject(response);
    }

    /**
     * Reject the reconnect.
     *
     * @param message    the reason
     * @param client     the client
     * @param handshake  the handshake
     */
    protected final void connectionRejected(
            String message,
            InternalClient client,
            InboundHandshake handshake) {
        LOG.debug("Rejecting reconnection for client {}: {}", client, message);
        ConnectionResponse response = ConnectionResponse.RESPONSE_REJECTED;
        handshake.reject(response);
        // After the handshake is refused, the existing client is closed as ABORTED with a
        // ConnectionException that carries both the response and the reason, so a failed reconnect
        // does not leave the old client open.
        client.close(ClientCloseReason.ABORTED, new ConnectionException(response, message));
    }
}
