package com.dortaria.diffusion.clients.manager;

import com.dortaria.diffusion.api.config.SessionConfig;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.server.InboundHandshake;
import com.dortaria.diffusion.io.http.ParseHTTPException;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.messagechannel.MessageChannelFactory;

/**
 * Manages cluster peer sessions.
 */
public interface ClusterPeerSessionManager {

    /**
     * Creates a cluster peer session for the given connection request.
     *
     * @param sessionConfig The session configuration
     * @param clientRequest The connection request
     * @param messageChannelProvider Creates a message channel
     * @param handshake The inbound handshake
     * @throws ParseHTTPException if the connection cannot be accepted
     */
    void acceptConnection(
        SessionConfig sessionConfig,
        ConnectionRequest clientRequest,
        MessageChannelFactory<MessageChannelListener> messageChannelProvider,
        InboundHandshake handshake) throws ParseHTTPException;
}
