/*
 * Creates the server-side client object for a new or failed-over connection and defines how each
 * client gets its multiplexer link. create interns the ConnectionInfo, then builds an
 * MQTTSessionImpl for the MQTT client type and a ClientImpl for every other type.
 * createForFailover builds a ClientImpl from the original client details. Both pass the client an
 * inner ServerMultiplexerClientFactory. When a client calls it, that factory takes the next
 * multiplexer from the manager, creates an outbound queue tied to that multiplexer's statistics
 * for the session config, wraps both in a ServerMultiplexerClientImpl and registers the initial
 * metrics.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.config.SessionConfig;
import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.collections.InternSet;
import com.dortaria.diffusion.collections.WeakInternSet;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.messagequeue.OutboundQueueConfiguration;
import com.dortaria.diffusion.messagequeue.ServerOutboundMessageQueue;
import com.dortaria.diffusion.messagequeue.ServerOutboundMessageQueueFactory;
import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexer;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetrics;

import java.util.Map;

/**
 * A {@link InternalClientFactory} that uses a {@link MultiplexerManager}
 * to create multiplexer clients.
 */
public class ClientFactory implements InternalClientFactory {
    private final MultiplexerManager multiplexerManager;
    private final ServerOutboundMessageQueueFactory messageQueueFactory;
    /**
     * Shared by create and createForFailover, so connection infos from both paths are interned
     * into one set.
     */
    private final InternSet<ConnectionInfo> internedConnectionInfo = new WeakInternSet<>();

    /**
     * One instance serves every client this factory creates; it is passed into each client rather
     * than called here.
     */
    private final ServerMultiplexerClientFactory multiplexerClientFactory;

    /**
     * Constructor.
     *
     * @param multiplexerManager {@link MultiplexerManager}
     * @param messageQueueFactory the factory of {@link ServerOutboundMessageQueue} instances
     */
    public ClientFactory(MultiplexerManager multiplexerManager, ServerOutboundMessageQueueFactory messageQueueFactory) {
        // The anonymous class reads multiplexerManager and messageQueueFactory through
        // ClientFactory.this, and those are assigned only after this line. It works because the
        // fields are read when createMultiplexerClient is called, which must happen after the
        // constructor returns.
        this.multiplexerClientFactory = new ServerMultiplexerClientFactory() {
            @Override
            public PackageServerMultiplexerClient createMultiplexerClient(
                ServerMultiplexerClientCallbacks clientCallbacks,
                SessionConfig sessionConfig,
                OutboundQueueConfiguration configuration,
                int recoveryBufferSize,
                ServerOutboundMessageQueueFactory.Callbacks messageQueueCallbacks,
                SessionMetrics initialSessionMetrics) {
                // Each call takes a fresh multiplexer from the manager, so successive clients may
                // be placed on different multiplexers.
                final ServerMultiplexer multiplexer = ClientFactory.this.multiplexerManager.nextMultiplexer();
                // The multiplexer must be chosen first: the queue is given that multiplexer's
                // session-class statistics for this session's config.
                final ServerOutboundMessageQueue queue = ClientFactory.this.messageQueueFactory.create(configuration,
                    messageQueueCallbacks, multiplexer.getSessionClassStatistics(sessionConfig));
                final PackageServerMultiplexerClient multiplexerClient = new ServerMultiplexerClientImpl(multiplexer,
                    clientCallbacks, queue, recoveryBufferSize);
                // Registered with the initial metrics before being returned, so the caller always
                // receives a registered client.
                multiplexerClient.register(initialSessionMetrics);
                return multiplexerClient;
            }
        };

        this.multiplexerManager = multiplexerManager;
        this.messageQueueFactory = messageQueueFactory;
    }

    @Override
    public ClientPackageInterface create(
        ConnectorContext connectorContext,
        ClientContext clientContext,
        ConnectionInfo connectionInfo,
        Map<String, String> sessionProperties) {
        // Interning yields one shared instance for equal connection infos; the interned instance
        // is what the client keeps.
        final ConnectionInfo interned = internedConnectionInfo.intern(connectionInfo);

        // The constant is the receiver of equals, so a null client type does not throw; it falls
        // through to ClientImpl.
        if (ClientType.MQTT.equals(connectionInfo.getConnectionType().getClientType())) {
            return MQTTSessionImpl.create(connectorContext, clientContext, multiplexerClientFactory, interned,
                sessionProperties);
        }
        else {
            return ClientImpl.create(connectorContext, clientContext, multiplexerClientFactory, interned,
                sessionProperties);
        }
    }

    @Override
    public ClientPackageInterface createForFailover(ClientInfo originalDetails, ConnectorContext connectorContext,
                                                    ClientContext clientContext) {
        // Builds a ClientImpl whatever the original client type was, interning the original
        // ConnectionInfo into the same set that create uses.
        return ClientImpl.createForFailover(originalDetails, connectorContext, clientContext, multiplexerClientFactory,
            internedConnectionInfo.intern(originalDetails.getConnectionInfo()));
    }

    /**
     * Abstract factory for creating {@link PackageServerMultiplexerClient}.
     */
    interface ServerMultiplexerClientFactory {


        /**
         * Factory method.
         *
         * @param callbacks                       the multiplexer client callbacks
         * @param sessionConfig                   the configuration for the new client's context
         * @param configuration                   the queue configuration
         * @param recoveryBufferSize              the recovery buffer size
         * @param messageQueueCallbacks           the callback handler for the message queue
         * @param initialSessionMetrics           the initial session metrics for the client context
         * @return the new server multiplexer client
         */
        PackageServerMultiplexerClient createMultiplexerClient(ServerMultiplexerClientCallbacks callbacks,
                                                               SessionConfig sessionConfig,
                                                               OutboundQueueConfiguration configuration,
                                                               int recoveryBufferSize,
                                                               ServerOutboundMessageQueueFactory.Callbacks messageQueueCallbacks,
                                                               SessionMetrics initialSessionMetrics);
    }
}
