package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.connection.InboundHandshake;
import com.dortaria.diffusion.io.message.MessageChannel;
import java.util.Map;

/**
 * The client functions not available in the API.
 */
interface ClientPackageInterface
    extends InternalClient {

    ClientContext getClientContext();

    /**
     * Reattaches a session that this server still holds, using the new connection.
     */
    void acceptReconnection(
            InboundHandshake handshake,
            ConnectionInfo connectionInfo,
            MessageChannel inbound,
            ConnectionState connectionState);

    /**
     * Takes over a session rebuilt from replicated info. It is called only after the replication
     * strategy has reassigned the session to this client.
     */
    void acceptFailover(
            InboundHandshake handshake,
            ConnectionInfo connectionInfo,
            MessageChannel inbound,
            ConnectionState connectionState);

    /**
     * Called to complete the authentication process.
     *
     * @param handshake the handshake contents
     * @param channel
     *      the channel to send initialisation messages to
     * @param initialTopics
     *      the initial topics to subscribe to
     */
    void completeConnection(
        InboundHandshake handshake,
        MessageChannel channel,
        TopicSet initialTopics);

    /**
     * Called to complete a reconnection.
     *
     * @param handshake the handshake contents
     * @param channel the channel to send initialisation messages
     */
    void completeReconnection(InboundHandshake handshake, MessageChannel channel);

    /**
     * Sets the connection state.
     *
     * @param connectionInfo the connection info
     * @param messageChannel the connected message channel
     * @param connectionState the connection state
     */
    void setConnectionState(
        ConnectionInfo connectionInfo,
        MessageChannel messageChannel,
        ConnectionState connectionState);

    /**
     * Sets the security principal.
     *
     * @param principal the principal
     * @param credentials the credentials
     */
    void setPrincipal(String principal, Credentials credentials);

    /**
     * Changes the identity of the session to that given by a set of session
     * properties, as accepted by the authentication handlers.
     *
     * @param sessionProperties the new session properties, including the
     *        principal and roles
     */
    void changeIdentity(Map<String, String> sessionProperties);
}
