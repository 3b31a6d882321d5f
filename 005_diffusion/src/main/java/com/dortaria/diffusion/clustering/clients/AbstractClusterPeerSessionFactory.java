package com.dortaria.diffusion.clustering.clients;

import com.dortaria.diffusion.api.config.SessionConfig;
import com.dortaria.diffusion.clustering.ClusterMember;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.conversation.ConversationIdGenerator;
import com.dortaria.diffusion.conversation.ConversationSetFactory;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.messagequeue.OutboundMessageQueue;
import com.dortaria.diffusion.messagequeue.OutboundQueueConfiguration;
import com.dortaria.diffusion.messagequeue.ServerOutboundMessageQueueFactory;
import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexer;
import com.dortaria.diffusion.replication.SerialisedObjectRestorer;
import com.dortaria.diffusion.replication.partitions.PartitionClaimer;
import com.dortaria.diffusion.replication.partitions.PartitionOwners;
import com.dortaria.diffusion.replication.partitions.PartitionReadyTracker;
import com.dortaria.diffusion.replication.streams.inbound.ReplicationStreamRoutingImpl;
import com.dortaria.diffusion.replication.topic.log.TopicPartitioning;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.TopicTree;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Component that creates instances of {@link ClusterPeerSession} for inbound
 * connections and outbound connections.
 * <p>
 * Each new {@link ClusterPeerSession} scheduled to run on a
 * {@link ServerMultiplexer} will be provided an {@link OutboundMessageQueue}
 * that sends messages over a single {@link MessageChannel}.
 *
 */
/* default */ abstract class AbstractClusterPeerSessionFactory {

    /**
     * One generator per factory, shared by the conversation sets of every session this factory
     * creates.
     */
    private final ConversationIdGenerator conversationsIdGenerator = new ConversationIdGenerator();
    private final SerialisationContext serialisers;
    private final ConversationSetFactory conversationSetFactory;
    private final ClusterPeerConnectionCommandServices serviceContext;
    private final MultiplexerManager multiplexerManager;
    private final ClusterPeerSessionMultiplexerClient.Factory multiplexerClientFactory;
    private final ServerOutboundMessageQueueFactory messageQueueFactory;
    private final PartitionOwners partitionOwners;
    private final PartitionClaimer partitionClaimer;
    private final TopicPartitioning topicPartitioning;
    private final TopicServices topicServices;
    private final SerialisedObjectRestorer serialisedObjectRestorer;
    private final TopicTree topicTree;
    private final PartitionReadyTracker partitionReadyTracker;
    private final ClusterPeerSessionLifecycleFactory lifecycleFactory;

    /**
     * Collaborators are stored as given and are not checked for null.
     */
    protected AbstractClusterPeerSessionFactory(
        SerialisationContext serialisers,
        ConversationSetFactory conversationSetFactory,
        ClusterPeerConnectionCommandServices serviceContext,
        MultiplexerManager multiplexerManager,
        ClusterPeerSessionMultiplexerClient.Factory multiplexerClientFactory,
        ServerOutboundMessageQueueFactory messageQueueFactory,
        PartitionOwners partitionOwners,
        PartitionClaimer partitionClaimer,
        TopicPartitioning topicPartitioning,
        TopicServices topicServices,
        SerialisedObjectRestorer serialisedObjectRestorer,
        TopicTree topicTree,
        PartitionReadyTracker partitionReadyTracker,
        ClusterPeerSessionLifecycleFactory lifecycleFactory) {

        this.serialisers = serialisers;
        this.conversationSetFactory = conversationSetFactory;
        this.serviceContext = serviceContext;
        this.multiplexerManager = multiplexerManager;
        this.multiplexerClientFactory = multiplexerClientFactory;
        this.messageQueueFactory = messageQueueFactory;
        this.partitionOwners = partitionOwners;
        this.partitionClaimer = partitionClaimer;
        this.topicPartitioning = topicPartitioning;
        this.topicServices = topicServices;
        this.serialisedObjectRestorer = serialisedObjectRestorer;
        this.topicTree = topicTree;
        this.partitionReadyTracker = partitionReadyTracker;
        this.lifecycleFactory = lifecycleFactory;
    }

    /**
     * Called once per session, with that session's own multiplexer client. Subclasses decide what
     * a close initiated by the session does for inbound versus outbound connections.
     */
    protected abstract Consumer<ClusterPeerSession.CloseReason> createCloseInitiatedBehaviour(
        final ClusterPeerSessionMultiplexerClient multiplexerClient);

    /**
     * Creates a new {@link ClusterPeerSession} and associates it with a
     * {@link OutboundMessageQueue}. A new {@link MessageChannel} may be
     * required, which the {@link ClusterPeerSession} will listen on.
     *
     * @param sessionId
     *            to identify the new session
     * @param negotiatedProtocol
     *            the result of protocol negotiation with the
     *            {@link ClusterPeerSession} initiator
     * @param sessionConfig
     *            used to look up the session class statistics
     * @param queueConfiguration
     *            to configure the {@link OutboundMessageQueue} for
     *            the session
     * @param establishingMember
     *            the peer member that established the connection
     * @param remoteMember
     *            the peer member with which the connection was established
     * @param onCloseCompleted
     *            to inform the caller when the underlying
     *            {@link MessageChannel} has been closed
     * @param messageChannelSetup
     *            setup code for session {@link MessageChannel}
     * @return {@link ClusterPeerSession}
     */
    protected final ClusterPeerSession createSession(
            InternalSessionId sessionId,
            ProtocolVersion negotiatedProtocol,
            SessionConfig sessionConfig,
            OutboundQueueConfiguration queueConfiguration,
            ClusterMember establishingMember,
            ClusterMember remoteMember,
            BiConsumer<ClusterPeerSession, Throwable> onCloseCompleted,
            MessageChannelSetup messageChannelSetup
            ) {

        // Each session is bound to the next multiplexer. Its queue statistics and multiplexer
        // client must come from this same multiplexer.
        ServerMultiplexer multiplexer = multiplexerManager.nextMultiplexer();

        // The queue callbacks are keyed by session id, so the id must be final before this point.
        OutboundMessageQueue messageQueue =
            messageQueueFactory.create(
                queueConfiguration,
                new MessageQueueCallbacks(sessionId),
                multiplexer.getSessionClassStatistics(sessionConfig));

        // Reference equality picks the wording. When the remote member established the connection
        // this reads "Session <id> from <member>", otherwise "Session <id> to <member>". The
        // callbacks' toString is also passed as the session description.
        ClusterPeerSessionMultiplexerClientCallbacks clientCallbacks =
            new ClusterPeerSessionMultiplexerClientCallbacks("Session " + sessionId
                    + (remoteMember == establishingMember
                        ? " from "
                        : " to ")
                    + remoteMember);
        // The client ties the chosen multiplexer to this session's queue; the session, wiring and
        // listener all share it.
        ClusterPeerSessionMultiplexerClient multiplexerClient =
            multiplexerClientFactory.create(
                multiplexer,
                messageQueue,
                clientCallbacks);

        // Each session gets its own conversation set, while conversation ids come from the shared
        // generator.
        ServiceWiring serviceWiring =
            new ServiceWiringImpl(
                serialisers,
                conversationSetFactory.create(conversationsIdGenerator),
                negotiatedProtocol,
                multiplexerClient);

        // The lifecycle works on the same conversations as the wiring, so both see one set of
        // conversations.
        ClusterPeerSessionLifecycle lifecycle = lifecycleFactory.create(serviceWiring.getConversations());

        // Create new session.
        // Do not start any conversations yet or interact with the message
        // queue.
        ClusterPeerSessionImpl session =
            new ClusterPeerSessionImpl(
                sessionId,
                clientCallbacks.toString(),
                negotiatedProtocol,
                establishingMember,
                lifecycle,
                createCloseInitiatedBehaviour(multiplexerClient),
                serviceWiring,
                new ReplicationStreamRoutingImpl(
                    partitionOwners,
                    partitionClaimer,
                    topicPartitioning,
                    topicServices,
                    serialisedObjectRestorer,
                    topicTree,
                    partitionReadyTracker),
                multiplexerClient);

        // The close callback captures the session, so the session must exist before this listener
        // is built. The two-argument callback is adapted to the listener's one-argument form.
        MessageChannelListener channelListener =
            new ClusterPeerSessionMessageChannelListener(
                lifecycle,
                session,
                serviceContext.getAdapter(),
                multiplexerClient,
                t -> onCloseCompleted.accept(session, t));

        // Let the caller set up the message channel
        messageChannelSetup.setup(multiplexerClient, channelListener, lifecycle);

        // This is returned only after setup has been handed the multiplexer client, listener and
        // lifecycle.
        return session;
    }

    /**
     * Establish a {@link MessageChannel} for the session.
     */
    public interface MessageChannelSetup {

        /**
         * Handle session {@link MessageChannel}.
         *
         * @param multiplexerClient client
         * @param channelListener listener
         * @param lifecycle the session initialisation
         */
        public void setup(
            ClusterPeerSessionMultiplexerClient multiplexerClient,
            MessageChannelListener channelListener,
            ClusterPeerSessionLifecycle lifecycle);
    }
}
