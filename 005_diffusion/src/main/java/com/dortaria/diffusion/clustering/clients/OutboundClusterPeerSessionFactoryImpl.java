package com.dortaria.diffusion.clustering.clients;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.api.internal.connection.ServerDetailsImpl;
import com.dortaria.diffusion.client.session.SessionAttributes;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.clustering.ClusterMember;
import com.dortaria.diffusion.clustering.authentication.ClusterPeerCredentialsManager;
import com.dortaria.diffusion.comms.connection.CascadeDriver;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.ConnectionException;
import com.dortaria.diffusion.comms.connection.ConnectionHandshakeEventListener;
import com.dortaria.diffusion.comms.connection.ConnectionHandshakeResult;
import com.dortaria.diffusion.comms.connection.NetworkContextPool;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.conversation.ConversationSetFactory;
import com.dortaria.diffusion.io.nio.NetworkContext;
import com.dortaria.diffusion.io.nio.ReadChannelHandler;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.java8.LambdaCheckedExceptionWorkarounds;
import com.dortaria.diffusion.message.MessageChannel;
import com.dortaria.diffusion.messagequeue.ServerOutboundMessageQueueFactory;
import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.replication.SerialisedObjectRestorer;
import com.dortaria.diffusion.replication.hazelcast.RemoteEphemeralPorts;
import com.dortaria.diffusion.replication.partitions.PartitionClaimer;
import com.dortaria.diffusion.replication.partitions.PartitionOwners;
import com.dortaria.diffusion.replication.partitions.PartitionReadyTracker;
import com.dortaria.diffusion.replication.streams.outbound.OutboundReplicationStreams;
import com.dortaria.diffusion.replication.topic.log.TopicPartitioning;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.net.ssl.SSLContext;

/**
 * Outbound factory for cluster peer sessions.
 *
 */
public final class OutboundClusterPeerSessionFactoryImpl
    extends AbstractClusterPeerSessionFactory
    implements OutboundClusterPeerSessionFactory {

    private static volatile Supplier<SSLContext> sslContextFactory = () -> null;

    private final NetworkContextPool networkContexts;
    private final ClusterPeerCredentialsManager credentialsManager;
    private final CascadeDriver cascadeDriver;
    private final ExecutionPool inboundExecutionPool;
    private final ClusterMember localMember;
    private final OutboundClusterPeerServerConfiguration configuration;
    private final OutboundReplicationStreams outboundReplicationStreams;
    private final RemoteEphemeralPorts remoteEphemeralPorts;

    /**
     * Change the client SSL context.
     *
     * @param factory the SSL context factory
     */
    public static void setSSLContextFactory(Supplier<SSLContext> factory) {
        sslContextFactory = factory;
    }

    /**
     * Constructor.
     *
     * @param networkContexts the network contexts
     * @param cascadeDriver the cascading driver for connecting
     * @param serialisers the serialisation context
     * @param conversationSetFactory factory for creating conversation sets
     * @param messageQueueFactory factory for creating message queues
     * @param multiplexerManager connection service
     * @param serverThreadPools the server thread pools for communicating with clients
     * @param localMember the local member
     * @param credentialsManager something to generate credentials
     * @param serviceContext the service context to use
     * @param outboundReplicationStreams bookkeeping about streams of replicating information
     * @param partitionOwners manager of partition ownership
     * @param partitionClaimer manager of claiming and renewing partitions
     * @param topicPartitioning the topic partitioning scheme
     * @param topicServices services relating to topics
     * @param serialisedObjectRestorer restorer of serialised objects
     * @param topicTree the global tree of topics
     * @param configuration the configuration
     * @param partitionReadyTracker partition readiness tracker
     * @param lifecycleFactory factory for session lifecycles
     * @param remoteEphemeralPorts resolver for members with ephemeral ports
     */
    public OutboundClusterPeerSessionFactoryImpl(
        NetworkContextPool networkContexts,
        CascadeDriver cascadeDriver,
        SerialisationContext serialisers,
        ConversationSetFactory conversationSetFactory,
        ServerOutboundMessageQueueFactory messageQueueFactory,
        MultiplexerManager multiplexerManager,
        ServerThreadPools serverThreadPools,
        ClusterMember localMember,
        ClusterPeerCredentialsManager credentialsManager,
        ClusterPeerConnectionCommandServices serviceContext,
        OutboundReplicationStreams outboundReplicationStreams,
        PartitionOwners partitionOwners,
        PartitionClaimer partitionClaimer,
        TopicPartitioning topicPartitioning,
        TopicServices topicServices,
        SerialisedObjectRestorer serialisedObjectRestorer,
        TopicTree topicTree,
        OutboundClusterPeerServerConfiguration configuration,
        PartitionReadyTracker partitionReadyTracker,
        ClusterPeerSessionLifecycleFactory lifecycleFactory,
        RemoteEphemeralPorts remoteEphemeralPorts) {

        this(
            networkContexts,
            cascadeDriver,
            serialisers,
            conversationSetFactory,
            messageQueueFactory,
            multiplexerManager,
            ClusterPeerSessionMultiplexerClientImpl::new,
            serverThreadPools,
            localMember,
            credentialsManager,
            serviceContext,
            outboundReplicationStreams,
            partitionOwners,
            partitionClaimer,
            topicPartitioning,
            topicServices,
            serialisedObjectRestorer,
            topicTree,
            configuration,
            partitionReadyTracker,
            lifecycleFactory,
            remoteEphemeralPorts);
    }

    /**
     * Constructor.
     *
     * @param networkContexts the network contexts
     * @param cascadeDriver the cascading driver for connecting
     * @param serialisers the serialisation context
     * @param conversationSetFactory factory for creating conversation sets
     * @param messageQueueFactory factory for creating message queues
     * @param multiplexerManager connection service
     * @param multiplexerClientFactory factory for creating the multiplexer client
     * @param serverThreadPools the server thread pools for communicating with clients
     * @param localMember the local member
     * @param credentialsManager something to generate credentials
     * @param serviceContext the service context to use
     * @param outboundReplicationStreams bookkeeping about streams of replicating information
     * @param partitionOwners manager of partition ownership
     * @param partitionClaimer manager of claiming and renewing partitions
     * @param topicPartitioning the topic partitioning scheme
     * @param topicServices services relating to topics
     * @param serialisedObjectRestorer restorer of serialised objects
     * @param topicTree the global tree of topics
     * @param configuration the configuration
     * @param partitionReadyTracker partition readiness tracker
     * @param lifecycleFactory factory for session lifecycles
     * @param remoteEphemeralPorts resolver for members with ephemeral ports
     */
    /* package */ OutboundClusterPeerSessionFactoryImpl(
        NetworkContextPool networkContexts,
        CascadeDriver cascadeDriver,
        SerialisationContext serialisers,
        ConversationSetFactory conversationSetFactory,
        ServerOutboundMessageQueueFactory messageQueueFactory,
        MultiplexerManager multiplexerManager,
        ClusterPeerSessionMultiplexerClient.Factory multiplexerClientFactory,
        ServerThreadPools serverThreadPools,
        ClusterMember localMember,
        ClusterPeerCredentialsManager credentialsManager,
        ClusterPeerConnectionCommandServices serviceContext,
        OutboundReplicationStreams outboundReplicationStreams,
        PartitionOwners partitionOwners,
        PartitionClaimer partitionClaimer,
        TopicPartitioning topicPartitioning,
        TopicServices topicServices,
        SerialisedObjectRestorer serialisedObjectRestorer,
        TopicTree topicTree,
        OutboundClusterPeerServerConfiguration configuration,
        PartitionReadyTracker partitionReadyTracker,
        ClusterPeerSessionLifecycleFactory lifecycleFactory,
        RemoteEphemeralPorts remoteEphemeralPorts) {

        super(
            serialisers,
            conversationSetFactory,
            serviceContext,
            multiplexerManager,
            multiplexerClientFactory,
            messageQueueFactory,
            partitionOwners,
            partitionClaimer,
            topicPartitioning,
            topicServices,
            serialisedObjectRestorer,
            topicTree,
            partitionReadyTracker,
            lifecycleFactory);
        this.networkContexts = networkContexts;
        this.credentialsManager = credentialsManager;
        this.cascadeDriver = cascadeDriver;
        this.outboundReplicationStreams = outboundReplicationStreams;
        this.inboundExecutionPool = serverThreadPools.getInboundThreadPool(configuration.getInboundThreadPoolName());
        this.localMember = localMember;
        this.configuration = configuration;
        this.remoteEphemeralPorts = remoteEphemeralPorts;
    }

    @Override
    public CompletableFuture<ClusterPeerSession> connect(
        ClusterMember remoteMember,
        Consumer<ClusterPeerSession> disconnectionListener) {

        Function<Pair<String, Credentials>, ClusterPeerSession> connect =
            LambdaCheckedExceptionWorkarounds.rethrowAsCompletionException(
                credentials -> connect(
                    remoteMember,
                    credentials.getFirst(),
                    credentials.getSecond(),
                    disconnectionListener));

        return credentialsManager
            .generateCredentials()
            .thenApply(connect);
    }

    private ClusterPeerSession connect(
        ClusterMember remoteMember,
        String principal,
        Credentials credentials,
        Consumer<ClusterPeerSession> disconnectionListener) throws IOException {

        // First obtain a network context.
        NetworkContext networkContext = networkContexts.next();

        // Connect to the remote service.
        ConnectionHandshakeResult handshakeResult = cascadeDriver.connect(
            serverDetailsList(remoteMember),
            networkContext,
            new ConnectionRequest(
                ProtocolVersion.CURRENT_VERSION,
                InternalConnectionType.CLUSTER_PEER_CLIENT,
                ConnectionCapabilities.UNIFIED_ALL_CAPABILITIES,
                principal,
                credentials,
                Collections.singletonMap("SERVER_UUID", localMember.getUuid()),
                0,
                null),
            ConnectionHandshakeEventListener.NOOP,
            Integer.MAX_VALUE);

        ConnectionResponse connectionResponse = handshakeResult.getConnectionResponse();

        // Create the client side message channel of the cluster peer connection.
        MessageChannelSetup messageChannelSetup = (multiplexerClient, messageChannelListener, lifecycle) -> {
            MessageChannel messageChannel = handshakeResult
                .getMessageChannelFactory()
                .create(
                    connectionResponse,
                    handshakeResult.getChannel(),
                    handshakeResult.getServerDetails(),
                    InternalConnectionType.CLUSTER_PEER_CLIENT,
                    ConnectionCapabilities.UNIFIED_ALL_CAPABILITIES,
                    multiplexerClient,
                    messageChannelListener,
                    Integer.MAX_VALUE);

            if (lifecycle.open()) {
                multiplexerClient.register(messageChannel, outboundReplicationStreams::onNewSession);

                networkContext
                    .getSelector()
                    .registerForInitialRead(
                        inboundExecutionPool,
                        configuration.getInputBufferSize(),
                        (ReadChannelHandler) messageChannel,
                        handshakeResult.getInitialBuffer());
            }
        };

        // Create our session
        return createSession(
            connectionResponse.getSessionId(),
            connectionResponse.getProtocolVersion(),
            configuration.getConnectorConfig(),
            configuration.getOutboundQueueConfiguration(),
            localMember,
            remoteMember,
            (c, t) -> disconnectionListener.accept(c),
            messageChannelSetup);
    }

    private List<ServerDetails> serverDetailsList(
        ClusterMember remoteMember) throws ConnectionException {

        List<ServerDetails> result = new ArrayList<>();

        if (configuration.tryTLSConnection()) {
            ServerDetailsImpl secureDetails = createServerDetails(remoteMember, true);
            secureDetails.setSSLContext(sslContextFactory.get());
            result.add(secureDetails);
        }

        if (configuration.tryPlainConnection()) {
            result.add(createServerDetails(remoteMember, false));
        }

        return result;
    }

    private int resolvePort(ClusterMember remoteMember) throws ConnectionException {
        int configuredPort = remoteMember.getPort();
        if (configuredPort != 0) {
            return configuredPort;
        }

        int remoteEphemeralPort = remoteEphemeralPorts.getPort(remoteMember);
        if (remoteEphemeralPort == 0) {
            throw new ConnectionException(remoteMember + " has not published its port");
        }

        return remoteEphemeralPort;
    }

    private ServerDetailsImpl createServerDetails(
        ClusterMember remoteMember,
        boolean tls) throws ConnectionException {

        ServerDetailsImpl serverDetails = new ServerDetailsImpl(
            SessionAttributes.Transport.WEBSOCKET,
            remoteMember.getHost(),
            resolvePort(remoteMember),
            tls,
            "/diffusion");
        serverDetails.setInputBufferSize(configuration.getInputBufferSize());
        serverDetails.setOutputBufferSize(configuration.getOutputBufferSize());
        serverDetails.setLocalSocketAddress(configuration.getLocalSocketAddress());

        serverDetails.disableSSLHostVerification();

        return serverDetails;
    }

    @Override
    protected Consumer<ClusterPeerSession.CloseReason> createCloseInitiatedBehaviour(ClusterPeerSessionMultiplexerClient multiplexerClient) {
        return closeReason -> {
            multiplexerClient.onCloseInitiated();

            if (ClusterPeerSession.CloseReason.SERVER_REMOVED_FROM_CLUSTER == closeReason) {
                multiplexerClient.sendCloseAndUnregister();
            }
            else {
                multiplexerClient.closeMessageChannelAndUnregister(() -> {
                    // Nothing to do on completion.
                });
            }
        };
    }

}
