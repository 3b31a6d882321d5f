package com.dortaria.diffusion.clients.manager;

import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.request.ReconnectionRequest;
import com.dortaria.diffusion.comms.connection.server.InboundHandshake;
import com.dortaria.diffusion.messagechannel.MessageChannelFactory;
import com.dortaria.diffusion.messagechannel.ServerSessionMessageChannelListener;

/**
 * Manages client sessions.
 */
public interface ClientManager {

    /**
     * Returns the client sessions on the server.
     *
     * @return An interface to manage client sessions
     */
    ClientSessions getClientSessions();

    /**
     * Initiates a connect request.
     *
     * @param config              The relevant protocol configuration
     * @param request             The CONNECT request
     * @param requestSummary      A summary of the original request to display in case of failure
     * @param messageChannelProvider Creates a message channel
     * @param handshake           The handshake on which to either report failure (before initiating reconnection) or
     *                            success (after authentication etc has succeeded in creating the connection)
     */
    void connect(ConnectorConfig config,
        ConnectionRequest request,
        String requestSummary,
        MessageChannelFactory<? super ServerSessionMessageChannelListener> messageChannelProvider,
        InboundHandshake handshake);

    /**
     * Initiates a reconnection request.
     *
     * @param request             The reconnection request
     * @param config              The protocol configuration
     * @param requestSummary      A summary of the request
     * @param messageChannelProvider Creates a message channel
     * @param handshake           The handshake raising the failure
     */
    void reconnect(
        ReconnectionRequest request,
        ConnectorConfig config,
        String requestSummary,
        MessageChannelFactory<? super ServerSessionMessageChannelListener> messageChannelProvider,
        InboundHandshake handshake);
}
