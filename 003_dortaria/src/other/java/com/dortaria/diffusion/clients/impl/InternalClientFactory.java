package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.io.message.MessageChannel;

/**
 * Factory methods for {@link ClientPackageInterface} instances.
 */
interface InternalClientFactory {

    /**
     * Create a {@link ClientPackageInterface}.
     *
     * @param connectorContext
     *            this client's context from the original Connector instance
     * @param context
     *            the client context for an active session
     * @param connectionInfo
     *            connection information for this connection
     * @param messageChannel
     *            the message channel for this connection
     * @param connectionState
     *            Connection state for this connection handshake
     * @return Client
     */
    ClientPackageInterface create(
        ConnectorContext connectorContext,
        ClientContext context,
        ConnectionInfo connectionInfo,
        MessageChannel messageChannel,
        ConnectionState connectionState);

    /**
     * Create a {@link ClientPackageInterface} for use as a device session
     *
     * @param clientInfo
     *            Device information
     * @param connectorContext
     *            this client's context from the original Connector instance
     * @param clientContext
     *            the client context for an active session
     * @param connectionInfo
     *            connection information for this connection
     * @param messageChannel
     *            the message channel for this connection
     * @param connectionState
     *            Connection state for this connection handshake
     * @return Client
     */
    ClientPackageInterface create(
        ClientInfo clientInfo,
        ConnectorContext connectorContext,
        ClientContext clientContext,
        ConnectionInfo connectionInfo,
        MessageChannel messageChannel,
        ConnectionState connectionState);
}
