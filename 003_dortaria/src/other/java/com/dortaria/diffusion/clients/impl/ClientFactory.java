package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.clients.MultiplexerClientProxy;
import com.dortaria.diffusion.clients.OutboundClientConnection;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.io.message.MessageChannel;
import com.dortaria.diffusion.multiplexer.MultiplexerManager;
import com.dortaria.diffusion.queues.OutboundMessageQueue;
import com.dortaria.diffusion.session.impl.SessionIdGenerator;

/**
 * A factory for creating client instances.
 */
public class ClientFactory implements InternalClientFactory {
    private final SessionIdGenerator idGenerator;
    private final MultiplexerManager multiplexerManager;

    /**
     * Gives ClientImpl a way to make multiplexer proxies without being handed the
     * MultiplexerManager itself.
     */
    interface PackageDependencyFactory {
        /**
         * Creates a new {@link MultiplexerClientProxy} for the
         * given {@link OutboundClientConnection} and
         * {@link OutboundMessageQueue}.
         */
        MultiplexerClientProxy createMultiplexerClientProxy(
            OutboundClientConnection clientConnection,
            OutboundMessageQueue clientMessageQueue);
    }

    /**
     * This field initialiser runs before the constructor assigns multiplexerManager. That is
     * harmless only because the outer field is read when a proxy is created, not when this object
     * is made.
     */
    private final PackageDependencyFactory packageDependencyFactory =
        new PackageDependencyFactory() {
            @Override
            public MultiplexerClientProxy createMultiplexerClientProxy(
                OutboundClientConnection clientConnection,
                OutboundMessageQueue clientMessageQueue) {
                return new MultiplexerClientProxyImpl(
                    clientConnection,
                    clientMessageQueue,
                    multiplexerManager);
            }
        };

    /**
     * Constructor.
     */
    public ClientFactory(
        SessionIdGenerator idGenerator,
        MultiplexerManager multiplexerManager) {
        this.idGenerator = idGenerator;
        this.multiplexerManager = multiplexerManager;
    }

    @Override
    public ClientPackageInterface create(
        ConnectorContext connectorContext,
        ClientContext clientContext,
        ConnectionInfo connectionInfo,
        MessageChannel messageChannel,
        ConnectionState connectionState) {

        // Each call draws a fresh session ID from the generator. The unified-API flag, connection
        // type and connector name are captured at creation.
        final ClientInfo clientInfo =
            new ClientInfo(
                idGenerator.next(),
                connectionInfo.getCapabilities().isUnifiedAPI(),
                connectionInfo.getConnectionType(),
                connectorContext.getConfiguration().getName());

        return create(clientInfo, connectorContext, clientContext,
            connectionInfo, messageChannel, connectionState);
    }

    /**
     * Takes a ready-made ClientInfo, so no ID is drawn from the generator here. The caller is
     * responsible for the ID it carries.
     */
    @Override
    public ClientPackageInterface create(
        ClientInfo clientInfo,
        ConnectorContext connectorContext,
        ClientContext clientContext,
        ConnectionInfo connectionInfo,
        MessageChannel messageChannel,
        ConnectionState connectionState) {

        return new ClientImpl(
            clientInfo,
            connectorContext,
            clientContext,
            packageDependencyFactory,
            connectionInfo,
            messageChannel,
            connectionState);
    }
}
