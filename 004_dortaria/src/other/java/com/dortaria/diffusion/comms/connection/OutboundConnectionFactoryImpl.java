/*
 * Builds outbound message connections in two steps. Connecting yields a pending connection that
 * holds the cascade result, and that pending connection can then be turned, once only, into a live
 * connection. The static factory assembles the shared parameters, one network channel factory and
 * a per-transport map of message channel factories, and hands them to a CascadeDriver, which the
 * connect step calls with the server list. Each transport entry wraps the connected network
 * channel in its own message channel kind, with a ConnectionInfo that carries the protocol version
 * from the server's response. The selector picked while connecting is kept by the pending
 * connection and reused when the connection is completed.
 */
package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.config.TimeoutsConfig;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.api.internal.connection.InternalServerDetails;
import com.dortaria.diffusion.api.internal.topic.TopicAliasMap;
import com.dortaria.diffusion.client.session.SessionAttributes.Transport;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.comms.http.HTTPDuplexClientMessageChannel;
import com.dortaria.diffusion.comms.http.PollingClientMessageChannel;
import com.dortaria.diffusion.comms.tcp.MessageToClientParser;
import com.dortaria.diffusion.comms.tcp.TCPMessageChannel;
import com.dortaria.diffusion.comms.websocket.WebSocketFrameDeserialiser;
import com.dortaria.diffusion.comms.websocket.WebSocketMessageChannel;
import com.dortaria.diffusion.flowcontrol.FlowControlBuilder;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.UnifiedSelector;
import com.dortaria.diffusion.message.InternalMessage;
import com.dortaria.diffusion.message.MessageChannel;
import com.dortaria.diffusion.message.MessageParser.ServiceMessageInterceptor;
import com.dortaria.diffusion.messagechannel.dpt.DPTMessageDeserialiser;
import com.dortaria.diffusion.messagechannel.ws.WebSocketMessageDeserialiser;
import com.dortaria.diffusion.messagequeue.OutboundMessageQueueFactory;
import com.dortaria.diffusion.messagequeue.OutboundQueueConfiguration;
import com.dortaria.diffusion.multiplexer.MultiplexerSource;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;
import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;

import java.io.IOException;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jcip.annotations.Immutable;

/**
 * Impl. of OutboundConnectionFactory
 */
@Immutable
public final class OutboundConnectionFactoryImpl implements OutboundConnectionFactory {
    /**
     * The first three fields are not used by the factory itself but are handed unchanged to every
     * connection a pending connection creates.
     */
    private final OutboundMessageQueueFactory messageQueueFactory;
    private final FlowControlBuilder flowControlBuilder;
    private final MultiplexerSource<?> multiplexerSource;
    /**
     * The same parameters object is captured by the polling channel factory and passed to every
     * connection.
     */
    private final OutboundConnectionFactoryParameters factoryParameters;
    /**
     * Used both for the initial connect and, passed on, by each created connection.
     */
    private final CascadeDriver cascadeDriver;

    /**
     * Create an outbound connection factory.
     *
     * @param maxMessageSize
     * @param outboundReadSelectors
     * @param multiplexerSource
     * @param messageQueueFactory
     * @param flowControlBuilder
     * @param defaultTimeouts
     * @param inputBufferPool
     * @param inboundExecutionPool
     * @param serviceInterceptor - the service message interceptor
     */
    public static OutboundConnectionFactoryImpl createOutboundConnectionFactory(
        final int maxMessageSize,
        OutboundSelectors outboundReadSelectors,
        MultiplexerSource<?> multiplexerSource,
        OutboundMessageQueueFactory messageQueueFactory,
        FlowControlBuilder flowControlBuilder,
        TimeoutsConfig defaultTimeouts,
        DirectByteBufferPool inputBufferPool,
        ExecutionPool inboundExecutionPool,
        ServiceMessageInterceptor serviceInterceptor) {

        // Built once, so channel factories and connections share one buffer pool, thread pool,
        // interceptor and selector set.
        final OutboundConnectionFactoryParameters factoryParameters = new OutboundConnectionFactoryParameters(
            inputBufferPool,
            inboundExecutionPool,
            serviceInterceptor,
            outboundReadSelectors);
        // This single network channel factory goes both to the driver and to the polling message
        // channel factory.
        final NetworkChannelFactoryImpl networkChannelFactory = new NetworkChannelFactoryImpl(defaultTimeouts);

        // The driver receives the transport-keyed map, through which each transport's message
        // channel is built.
        final CascadeDriver cascadeDriver =
            new CascadeDriver(inputBufferPool, networkChannelFactory,
                createMessageChannelFactories(
                    maxMessageSize,
                    networkChannelFactory,
                    factoryParameters));

        return new OutboundConnectionFactoryImpl(
            multiplexerSource,
            messageQueueFactory,
            flowControlBuilder,
            cascadeDriver,
            factoryParameters);
    }

    /**
     * Create message channel factories.
     *
     * @param maxMessageSize
     * @param networkChannelFactory
     * @param factoryParameters
     * @return the map of channel factories
     */
    private static Map<Transport, ClientMessageChannelFactory> createMessageChannelFactories(
        final int maxMessageSize,
        final NetworkChannelFactory networkChannelFactory,
        final OutboundConnectionFactoryParameters factoryParameters) {

        // An EnumMap keyed by transport, filled with exactly four entries: DPT, HTTP duplex,
        // WebSocket and HTTP polling. Any other transport has no entry.
        final Map<Transport, ClientMessageChannelFactory> messageChannelFactoryMap =
            new EnumMap<>(Transport.class);

        messageChannelFactoryMap.put(
            Transport.DPT,
            new ClientMessageChannelFactory() {
                @Override
                public MessageChannel create(
                    ConnectionResult result,
                    NetworkChannel networkChannel,
                    InternalServerDetails serverDetails,
                    MessageToClientParser messageParser,
                    InternalConnectionType connectionType,
                    ConnectionCapabilities connectionCapabilities) throws ConnectionException {

                    // Every factory here sets the client proposed reconnect time to
                    // Integer.MAX_VALUE and takes the protocol version from the successful
                    // response. The DPT deserialiser enforces maxMessageSize.
                    return new TCPMessageChannel(
                        networkChannel,
                        new ConnectionInfo(
                            connectionType,
                            connectionCapabilities,
                            result.getResponse().getProtocolVersion(),
                            Integer.MAX_VALUE),
                        new DPTMessageDeserialiser(messageParser, maxMessageSize),
                        serverDetails.getOutputBufferSize());
                }
            });

        messageChannelFactoryMap.put(
            Transport.HTTP_DUPLEX,
            new ClientMessageChannelFactory() {
                @Override
                public MessageChannel create(
                    ConnectionResult result,
                    NetworkChannel networkChannel,
                    InternalServerDetails serverDetails,
                    MessageToClientParser messageParser,
                    InternalConnectionType connectionType,
                    ConnectionCapabilities connectionCapabilities) throws ConnectionException {
                    // Unlike DPT, this channel also takes the HTTP duplex channel held in the
                    // connection result, but it decodes with the same DPT deserialiser.
                    return new HTTPDuplexClientMessageChannel(
                        networkChannel,
                        result.getHttpDuplexNetworkChannel(),
                        new ConnectionInfo(
                            connectionType,
                            connectionCapabilities,
                            result.getResponse().getProtocolVersion(),
                            Integer.MAX_VALUE),
                        new DPTMessageDeserialiser(messageParser, maxMessageSize),
                        serverDetails.getOutputBufferSize());
                }
            });

        messageChannelFactoryMap.put(
            Transport.WEBSOCKET,
            new ClientMessageChannelFactory() {
                @Override
                public MessageChannel create(
                    ConnectionResult result,
                    NetworkChannel networkChannel,
                    InternalServerDetails serverDetails,
                    MessageToClientParser messageParser,
                    InternalConnectionType connectionType,
                    ConnectionCapabilities connectionCapabilities) throws ConnectionException {

                    // Frames are decoded by the WebSocket message deserialiser, limited to
                    // maxMessageSize.
                    WebSocketFrameDeserialiser<InternalMessage> messageDeserialiser =
                        new WebSocketFrameDeserialiser<>(
                            new WebSocketMessageDeserialiser(messageParser),
                            maxMessageSize,
                            true);

                    // Capability 5 is not offered over this transport
                    return WebSocketMessageChannel.createWebSocketChannel(
                        networkChannel,
                        new ConnectionInfo(
                            connectionType,
                            connectionCapabilities.remove(5),
                            result.getResponse().getProtocolVersion(),
                            Integer.MAX_VALUE),
                        messageDeserialiser,
                        serverDetails.getOutputBufferSize());
                }
            });

        messageChannelFactoryMap.put(
            Transport.HTTP_POLLING,
            new ClientMessageChannelFactory() {
                @Override
                public MessageChannel create(
                    ConnectionResult result,
                    NetworkChannel networkChannel,
                    InternalServerDetails serverDetails,
                    MessageToClientParser messageParser,
                    InternalConnectionType connectionType,
                    ConnectionCapabilities connectionCapabilities) throws ConnectionException {

                    // This selector is drawn from the shared set when the channel is built,
                    // separately from the one chosen in connectMessageChannel. The channel also
                    // gets the session token from the response, the network channel factory and
                    // the shared buffer and thread pools.
                    return new PollingClientMessageChannel(
                        maxMessageSize,
                        factoryParameters.getOutboundReadSelectors().nextSelector(),
                        new ConnectionInfo(
                            connectionType,
                            connectionCapabilities.remove(5),
                            result.getResponse().getProtocolVersion(),
                            Integer.MAX_VALUE),
                        networkChannel,
                        networkChannelFactory,
                        messageParser,
                        result.getResponse().getSessionToken(),
                        serverDetails,
                        factoryParameters.getInputBufferPool(),
                        factoryParameters.getInboundThreadPool());
                }
            });
        // Each factory closes over maxMessageSize, networkChannelFactory and factoryParameters, so
        // all channels built through it share them.
        return messageChannelFactoryMap;
    }

    /**
     * Constructor.
     *
     * @param multiplexerSource
     * @param messageQueueFactory
     * @param flowControlBuilder
     * @param cascadeDriver
     * @param factoryParameters
     */
    OutboundConnectionFactoryImpl(
        MultiplexerSource<?> multiplexerSource,
        OutboundMessageQueueFactory messageQueueFactory,
        FlowControlBuilder flowControlBuilder,
        CascadeDriver cascadeDriver,
        OutboundConnectionFactoryParameters factoryParameters) {

        // Package-private and only stores its arguments; outside this package the static factory
        // is the way to build one.
        this.multiplexerSource = multiplexerSource;
        this.messageQueueFactory = messageQueueFactory;
        this.flowControlBuilder = flowControlBuilder;
        this.factoryParameters = factoryParameters;
        this.cascadeDriver = cascadeDriver;
    }

    @Override
    public PendingConnection connectMessageChannel(
        List<InternalServerDetails> serverDetailsList,
        ConnectionRequest connectionRequest,
        TopicAliasMap topicAliasMap,
        CascadeEventListener cascadeEventListener) throws IOException {

        // Kept for the pending connection, so the same selector is later passed to
        // completeConnection.
        final UnifiedSelector selector = factoryParameters.getOutboundReadSelectors().nextSelector();

        // A new parser is made on each call and tied to this call's topic alias map.
        final MessageToClientParser messageParser = new MessageToClientParser(
            topicAliasMap,
            factoryParameters.getServiceInterceptor());

        // The driver tries the listed servers and reports progress to the cascade listener; its
        // result carries the connection result, message channel, channel and initial buffer.
        final CascadeResult cascadeResult = cascadeDriver.connect(
            serverDetailsList,
            selector,
            connectionRequest,
            messageParser,
            cascadeEventListener);

        // Nothing is created yet. The pending connection only holds what the later connection
        // needs.
        return new PendingConnectionImpl(cascadeResult, selector, topicAliasMap);
    }

    /**
     *
     * {@link PendingConnection} implementation
     *
     */
    private final class PendingConnectionImpl implements PendingConnection {
        /**
         * Guards createConnection so that only one connection is ever built from this result.
         */
        private final AtomicBoolean created;
        private final CascadeResult cascadeResult;
        private final UnifiedSelector selector;
        private final TopicAliasMap topicAliasMap;


        /**
         * Constructor.
         *
         * @param cascadeResult
         * @param selector
         * @param topicAliasMap
         */
        private PendingConnectionImpl(CascadeResult cascadeResult, UnifiedSelector selector,
                TopicAliasMap topicAliasMap) {
            this.cascadeResult = cascadeResult;
            this.selector = selector;
            this.topicAliasMap = topicAliasMap;
            // Starts false, meaning no connection has been created yet.
            this.created = new AtomicBoolean(false);
        }

        @Override
        public ConnectionResponse getResponse() {
            // ConnectionResult refuses an unsuccessful response, so the response returned here is
            // always a successful one.
            return cascadeResult.getConnectionResult().getResponse();
        }

        @Override
        public OutboundConnection createConnection(
            List<InternalServerDetails> serverDetailsList,
            ConnectionRequest connectionRequest,
            OutboundQueueConfiguration outboundQueueConfiguration,
            int recoveryBufferSize,
            OutboundConnectionCallbacks connectionCallbacks,
            OutboundConnectionMessageHandler messageHandler,
            CascadeEventListener cascadeEventListener,
            Object inboundThreadKey) {

            // compareAndSet lets exactly one caller win across threads. The first call turns false
            // into true and proceeds, and any later call throws. The flag is set before
            // construction, so a failed first attempt still blocks retries.
            if (!created.compareAndSet(false, true)) {
                throw new IllegalStateException("The connection has already been created");
            }

            // The connection gets the factory's shared collaborators plus a bundle of this
            // connection's own server list, request, handler, callbacks, alias map and listener.
            final OutboundConnectionImpl connection = new OutboundConnectionImpl(
                multiplexerSource,
                messageQueueFactory,
                flowControlBuilder,
                factoryParameters,
                cascadeDriver,
                new OutboundConnectionParameters(
                    serverDetailsList,
                    connectionRequest,
                    messageHandler,
                    connectionCallbacks,
                    topicAliasMap,
                    cascadeEventListener),
                cascadeResult.getConnectionResult().getResponse(),
                outboundQueueConfiguration,
                recoveryBufferSize,
                inboundThreadKey);

            // Hands over the channels from the cascade, the initial buffer and the selector chosen
            // during connect. NullConnectionConsumer ignores the response, which is already
            // available through getResponse.
            connection.completeConnection(
                cascadeResult.getMessageChannel(),
                cascadeResult.getChannel().getSocketChannel(),
                cascadeResult.getInitialBuffer(),
                selector,
                NullConnectionConsumer.INSTANCE);

            return connection;
        }
    }
}
