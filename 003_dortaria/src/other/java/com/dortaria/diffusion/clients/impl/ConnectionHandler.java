package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.connection.InboundHandshake;
import com.dortaria.diffusion.io.message.MessageChannel;
import com.dortaria.diffusion.utils.chain.ChainBuilder;

/**
 * A connection handler.
 */
public interface ConnectionHandler {

    /**
     * A new connection has been established . Once we have processed the message perform some action.
     *
     * @param chain
     * @param handshake
     * @param connectorContext
     * @param connectionInfo
     * @param messageChannel
     * @param connectionState
     * @param allowedTopics filter for topics allowed to be subscribed to
     */
    void connect(
        @ChainBuilder.ExplicitChain ConnectionHandler chain,
        InboundHandshake handshake,
        ConnectorContext connectorContext,
        ConnectionInfo connectionInfo,
        MessageChannel messageChannel,
        ConnectionState connectionState,
        TopicSet allowedTopics);

    /**
     * <p>A client previously closed has reattached. Once we have processed the message perform some action. If the
     * session id has already been seen by another handler we will unpause the client rather than continuing.</p>
     * <p>We unpause only once all other handlers have completed. We make sure all other handlers have completed by
     * pausing the client.</p>
     *
     * @param chain
     * @param handshake
     * @param existing
     * @param connectorContext
     * @param connectionInfo
     * @param messageChannel
     * @param connectionState
     */
    void reconnect(
        @ChainBuilder.ExplicitChain ConnectionHandler chain,
        InboundHandshake handshake,
        ClientPackageInterface existing,
        ConnectorContext connectorContext,
        ConnectionInfo connectionInfo,
        MessageChannel messageChannel,
        ConnectionState connectionState);

}
