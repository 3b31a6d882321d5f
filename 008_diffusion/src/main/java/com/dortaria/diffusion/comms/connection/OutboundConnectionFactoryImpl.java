/*
 * Performs the connection handshake and wraps the result in a PendingConnection, from which one
 * OutboundConnection can then be built. There are two entry points. connectMessageChannel cascades
 * over a list of servers through the CascadeDriver, and connectReverseMessageChannel handshakes
 * over an existing network channel through the ReverseSecondaryConnector. PendingConnectionImpl is
 * an inner class, so its createConnection uses the factory's queue factory, flow control builder
 * and multiplexer source. It passes the shared OutboundConnectionFactoryParameters into every
 * connection it builds. Only the cascade path keeps the server list and listener, so only those
 * connections get reconnection parameters.
 */
package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.flowcontrol.FlowControl;
import com.dortaria.diffusion.flowcontrol.FlowControlBuilder;
import com.dortaria.diffusion.flowcontrol.PendingOperations;
import com.dortaria.diffusion.flowcontrol.PendingOperationsImpl;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.NetworkContext;
import com.dortaria.diffusion.messagequeue.ClientOutboundMessageQueueFactory;
import com.dortaria.diffusion.messagequeue.OutboundMessageQueue;
import com.dortaria.diffusion.messagequeue.OutboundQueueConfiguration;
import com.dortaria.diffusion.multiplexer.MultiplexerSource;
import com.dortaria.diffusion.multiplexer.messageclient.MultiplexerFlowMeasurement;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jcip.annotations.Immutable;

/**
 * {@link OutboundConnectionFactory} implementation. Performs the connection handshake and returns a
 * {@link PendingConnection} from which an {@link OutboundConnection} may be created.
 */
@SuppressWarnings("ClassWithTooManyFields")
@Immutable
public final class OutboundConnectionFactoryImpl implements OutboundConnectionFactory {

    /**
     * Used by each pending connection to build the outbound queue from the caller's queue
     * configuration.
     */
    private final ClientOutboundMessageQueueFactory messageQueueFactory;
    private final FlowControlBuilder flowControlBuilder;
    /**
     * Each created connection takes the next multiplexer from this source.
     */
    private final MultiplexerSource<?> multiplexerSource;
    /**
     * Handed to every connection as well as used here, so the connections share its pools, limits,
     * grace period and connectors.
     */
    private final OutboundConnectionFactoryParameters factoryParameters;

    /**
     * Create a new {@link OutboundConnectionFactoryImpl}.
     *
     * @param networkContexts the {@link NetworkContextPool}
     * @param multiplexerSource the {@link MultiplexerSource}
     * @param messageQueueFactory the {@link ClientOutboundMessageQueueFactory}
     * @param flowControlBuilder the {@link FlowControlBuilder}
     * @param inboundExecutionPool the inbound {@link ExecutionPool}
     * @param cascadeDriver Used to connect with cascading transports
     * @param reverseSecondaryConnector Used to connect the secondary channel for a reverse connection
     * @param maximumMessageSize the maximum message size
     *
     * @return the {@link OutboundConnectionFactoryImpl}
     */
    @SuppressWarnings({"TypeMayBeWeakened", "PMD.ExcessiveParameterList"})
    public static OutboundConnectionFactoryImpl createOutboundConnectionFactory(
        final NetworkContextPool networkContexts,
        final MultiplexerSource<?> multiplexerSource,
        final ClientOutboundMessageQueueFactory messageQueueFactory,
        final FlowControlBuilder flowControlBuilder,
        final ExecutionPool inboundExecutionPool,
        final CascadeDriver cascadeDriver,
        final ReverseSecondaryConnector reverseSecondaryConnector,
        final int maximumMessageSize) {

        // The parameters object bundles the pools, connectors and limits that the factory and its
        // connections both read.
        final OutboundConnectionFactoryParameters factoryParameters =
            new OutboundConnectionFactoryParameters(
                inboundExecutionPool,
                networkContexts,
                maximumMessageSize,
                cascadeDriver,
                reverseSecondaryConnector);

        return new OutboundConnectionFactoryImpl(
            multiplexerSource,
            messageQueueFactory,
            flowControlBuilder,
            factoryParameters);
    }

    /**
     * Package-private so a parameters object can be supplied directly.
     */
    OutboundConnectionFactoryImpl(
        final MultiplexerSource<?> multiplexerSource,
        final ClientOutboundMessageQueueFactory messageQueueFactory,
        final FlowControlBuilder flowControlBuilder,
        final OutboundConnectionFactoryParameters factoryParameters) {
        this.multiplexerSource = multiplexerSource;
        this.messageQueueFactory = messageQueueFactory;
        this.flowControlBuilder = flowControlBuilder;
        this.factoryParameters = factoryParameters;
    }

    @Override
    public OutboundConnectionFactory.PendingConnection connectMessageChannel(
        final List<ServerDetails> serverDetailsList,
        final ConnectionRequest connectionRequest,
        final ConnectionHandshakeEventListener handshakeEventListener) throws IOException {

        // One context is drawn per call and used for both the handshake and the later connection,
        // so the connection stays on the context the handshake used.
        final NetworkContext networkContext = factoryParameters.getNetworkContexts().next();
        // The handshake runs to completion before the pending connection is built; if every server
        // fails, the driver's exception propagates and no PendingConnection is returned.
        return new PendingConnectionImpl(
            factoryParameters
                .getCascadeDriver()
                .connect(
                    serverDetailsList,
                    networkContext,
                    connectionRequest,
                    handshakeEventListener,
                    factoryParameters.getMaximumMessageSize()),
            networkContext,
            connectionRequest,
            serverDetailsList,
            handshakeEventListener);
    }

    @SuppressWarnings("TypeMayBeWeakened")
    @Override
    public OutboundConnectionFactory.PendingConnection connectReverseMessageChannel(
        final ServerDetails serverDetails,
        final ConnectionRequest connectionRequest,
        final ConnectionHandshakeEventListener handshakeEventListener,
        final NetworkChannel networkChannel) throws IOException {

        // A reverse connection reuses the context the given network channel already belongs to,
        // rather than drawing a new one from the pool.
        final NetworkContext networkContext = networkChannel.networkContext();
        // Uses the three-argument constructor, so this pending connection has no server list or
        // listener and cannot be given reconnection parameters.
        return new PendingConnectionImpl(
            factoryParameters
                .getReverseSecondaryConnector()
                .connect(
                    networkChannel,
                    serverDetails,
                    networkContext,
                    connectionRequest,
                    handshakeEventListener,
                    factoryParameters.getMaximumMessageSize()),
            networkContext,
            connectionRequest);
    }

    /**
     * {@link PendingConnection} implementation holding the result of a completed handshake.
     * A connection may be created from it only once.
     */
    private final class PendingConnectionImpl implements PendingConnection {

        /**
         * Flips from false to true on the first createConnection call and never back.
         */
        private final AtomicBoolean created;
        private final ConnectionHandshakeResult handshakeResult;
        private final NetworkContext networkContext;
        private final ConnectionRequest connectionRequest;
        /**
         * Null for reverse connections; this is what createConnection checks before building
         * reconnection parameters.
         */
        private final List<ServerDetails> serverDetailsList;
        private final ConnectionHandshakeEventListener connectionHandshakeEventListener;

        /**
         * Constructor.
         *
         * @param handshakeResult the {@link ConnectionHandshakeResult}
         * @param networkContext the {@link NetworkContext}
         * @param connectionRequest the {@link ConnectionRequest connection request}
         * @param serverDetailsList the {@link List list} of {@link ServerDetails}
         * @param connectionHandshakeEventListener the
         *        {@link ConnectionHandshakeEventListener}
         */
        @SuppressWarnings("PMD.ExcessiveParameterList")
        private PendingConnectionImpl(
            final ConnectionHandshakeResult handshakeResult,
            final NetworkContext networkContext,
            final ConnectionRequest connectionRequest,
            final List<ServerDetails> serverDetailsList,
            final ConnectionHandshakeEventListener connectionHandshakeEventListener) {
            this.handshakeResult = handshakeResult;
            this.networkContext = networkContext;
            this.connectionRequest = connectionRequest;
            this.serverDetailsList = serverDetailsList;
            this.connectionHandshakeEventListener = connectionHandshakeEventListener;
            created = new AtomicBoolean(false);
        }

        /**
         * Constructor.
         *
         * @param handshakeResult the {@link ConnectionHandshakeResult}
         * @param networkContext the {@link NetworkContext}
         * @param connectionRequest the {@link ConnectionRequest connection request}
         */
        private PendingConnectionImpl(
            final ConnectionHandshakeResult handshakeResult,
            final NetworkContext networkContext,
            final ConnectionRequest connectionRequest) {
            // Null list and listener mark a connection with no cascade to repeat on reconnection.
            this(handshakeResult,
                networkContext,
                connectionRequest,
                null,
                null);
        }

        /**
         * Lets the caller inspect the handshake response before deciding to build the connection.
         */
        @Override
        public ConnectionResponse getResponse() {
            return handshakeResult.getConnectionResponse();
        }

        @Override
        public OutboundConnection createConnection(
            final OutboundQueueConfiguration outboundQueueConfiguration,
            final int recoveryBufferSize,
            final OutboundConnectionCallbacks connectionCallbacks,
            final OutboundConnectionMessageHandler handler,
            final Object inboundThreadKey) {
            // compareAndSet lets only one caller through, even across threads. The flag is set
            // before construction starts, so if building fails, a retry still throws rather than
            // building twice.
            if (!created.compareAndSet(false, true)) {
                throw new IllegalStateException("The connection has already been created");
            }
            final ConnectionResponse response = handshakeResult.getConnectionResponse();
            // A fresh PendingOperations is created per connection and shared with the flow
            // measurement, so flow control measures the same queue and operations that the
            // connection uses.
            final OutboundMessageQueue messageQueue = messageQueueFactory.create(outboundQueueConfiguration);
            final PendingOperations pendingOperations = new PendingOperationsImpl();
            final FlowControl flowControl = flowControlBuilder.with(
                 new MultiplexerFlowMeasurement(messageQueue, pendingOperations)).build();
            // The reconnection timeout comes from the original request, and the server details are
            // the ones the handshake actually succeeded with, not necessarily the first in the
            // list.
            final OutboundConnectionImpl connection = new OutboundConnectionImpl(
                multiplexerSource.nextMultiplexer(),
                messageQueue,
                flowControl,
                pendingOperations,
                factoryParameters,
                new OutboundConnectionParameters(
                    handshakeResult.getServerDetails(),
                    connectionRequest.getReconnectionTimeout(),
                    handler,
                    connectionCallbacks),
                serverDetailsList != null ?
                    new ReconnectionParameters(
                        serverDetailsList,
                        connectionHandshakeEventListener,
                        connectionRequest.getConnectionType(),
                        connectionRequest.getCapabilities()) : null,
                response,
                recoveryBufferSize,
                inboundThreadKey);
            // Finishes setup with the handshake result and network context; the callback passed
            // here does nothing.
            connection.completeConnection(
                connectionRequest,
                handshakeResult,
                networkContext,
                r -> {
                    // No-op
                });
            // The connection is returned only after completeConnection has returned, so the caller
            // never receives one that has not been completed.
            return connection;
        }
    }

}
