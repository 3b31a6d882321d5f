/*
 * Supplies pass-through defaults for a chain of connection handlers. connect and reconnect each
 * forward every argument unchanged to the handler given as next, passing null in place of that
 * handler's own next argument. connectionRejected lets a subclass end the chain by answering the
 * handshake with a failure code instead of calling on. A subclass overrides only the step it needs
 * and, for each request, either forwards it or rejects it.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.request.ReconnectionRequest;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.response.ResponseCode;
import com.dortaria.diffusion.comms.connection.server.InboundHandshake;
import com.dortaria.diffusion.messagechannel.MessageChannelFactory;
import com.dortaria.diffusion.messagechannel.ServerSessionMessageChannelListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An abstract {@link ConnectionHandler} implementation.
 */
abstract class AbstractConnectionHandler implements ConnectionHandler {
    /**
     * Used only by connectionRejected, and only at debug level.
     */
    private static final Logger LOG = LoggerFactory.getLogger(AbstractConnectionHandler.class);

    @Override
    public void connect(
        ConnectionHandler next,
        InboundHandshake handshake,
        ConnectorContext connectorContext,
        ConnectionRequest connectionRequest,
        MessageChannelFactory<? super ServerSessionMessageChannelListener> messageChannelFactory,
        String remoteIPAddress,
        ConnectionState connectionState) {

        // The receiving handler gets null as its own successor, so it cannot forward further
        // through this argument. next must be non-null here, or this call throws
        // NullPointerException.
        next.connect(null, handshake, connectorContext, connectionRequest, messageChannelFactory,
            remoteIPAddress, connectionState);
    }

    @Override
    public void reconnect(
        ConnectionHandler next,
        InboundHandshake handshake,
        ConnectorContext connectorContext,
        ReconnectionRequest reconnectionRequest,
        MessageChannelFactory<? super ServerSessionMessageChannelListener> messageChannelFactory,
        String remoteIPAddress,
        ConnectionState connectionState,
        InternalClient reconnectionClient,
        ClientInfo originalDetails) {

        // Same forwarding as connect; the client being reconnected and its original ClientInfo
        // pass through untouched.
        next.reconnect(null, handshake, connectorContext,
            reconnectionRequest, messageChannelFactory,
            remoteIPAddress, connectionState, reconnectionClient, originalDetails);
    }

    /**
     * Sends a ConnectionResponse to the Client that indicates the
     * connection request has failed.
     *
     * @param responseCode to indicate what has gone wrong
     * @param negotiatedProtocol the protocol negotiated between the Client and the server
     * @param handshake the negotiation context used to reply
     */
    protected static void connectionRejected(ResponseCode responseCode,
                                             ProtocolVersion negotiatedProtocol,
                                             InboundHandshake handshake) {
        // Logged at debug only; the caller decides whether a rejection also deserves an error log,
        // as AuthenticateConnection does for loopback.
        LOG.debug("Rejecting connection: {}", responseCode);
        // The response is built with the negotiated protocol version so the client gets it in the
        // version agreed for this connection. Nothing else is done, so the calling handler must
        // return and not forward afterwards.
        handshake.respond(ConnectionResponse.createResponse(negotiatedProtocol, responseCode));
    }
}
