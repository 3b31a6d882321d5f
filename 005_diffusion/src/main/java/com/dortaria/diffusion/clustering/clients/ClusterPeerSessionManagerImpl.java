/*
 * Accepts inbound connections from other cluster servers and turns each one into a cluster peer
 * session. A request is checked for the cluster peer connection type, its protocol is negotiated,
 * and the Hazelcast member whose "diffusion.id" attribute equals the request's SERVER_UUID
 * property is looked up. Credentials are then checked asynchronously. On success, the listener is
 * told about the inbound member and a session is built through the inherited createSession, which
 * is given a setup callback that creates the message channel, completes the handshake and
 * registers with the multiplexer. Any failure along that path answers the handshake with
 * PEER_CONNECTION_FAILED.
 */
package com.dortaria.diffusion.clustering.clients;

import com.hazelcast.cluster.Cluster;
import com.hazelcast.core.HazelcastInstance;
import com.dortaria.diffusion.api.config.SessionConfig;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.clients.identity.SessionIdGenerator;
import com.dortaria.diffusion.clients.manager.ClusterPeerSessionManager;
import com.dortaria.diffusion.clients.token.SessionTokenGenerator;
import com.dortaria.diffusion.clustering.ClusterMember;
import com.dortaria.diffusion.clustering.authentication.ClusterPeerCredentialsManager;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.response.ProtocolNegotiator;
import com.dortaria.diffusion.comms.connection.response.ResponseCode;
import com.dortaria.diffusion.comms.connection.server.InboundHandshake;
import com.dortaria.diffusion.conversation.ConversationSetFactory;
import com.dortaria.diffusion.hazelcast.cluster.HazelcastClusterMember;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.MessageChannel;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.messagechannel.MessageChannelFactory;
import com.dortaria.diffusion.messagequeue.OutboundQueueConfiguration;
import com.dortaria.diffusion.messagequeue.ServerMessageQueueConfiguration;
import com.dortaria.diffusion.messagequeue.ServerOutboundMessageQueueFactory;
import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.replication.SerialisedObjectRestorer;
import com.dortaria.diffusion.replication.partitions.PartitionClaimer;
import com.dortaria.diffusion.replication.partitions.PartitionOwners;
import com.dortaria.diffusion.replication.partitions.PartitionReadyTracker;
import com.dortaria.diffusion.replication.streams.outbound.OutboundReplicationStreams;
import com.dortaria.diffusion.replication.topic.log.TopicPartitioning;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.TopicTree;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.function.Consumer;

import org.slf4j.Logger;

/**
 * {@link ClusterPeerSessionManager} implementation.
 *
 */
public final class ClusterPeerSessionManagerImpl extends AbstractClusterPeerSessionFactory implements
    ClusterPeerSessionManager {

  private static final Logger LOG =
      I18nLogger.getLogger(ClusterPeerSessionManagerImpl.class);

  private final SessionIdGenerator sessionIdGenerator;
  private final SessionTokenGenerator sessionTokenGenerator;
  /**
   * Its check returns a stage that the accept path chains on, so acceptance finishes after
   * acceptConnection has already returned.
   */
  private final ClusterPeerCredentialsManager credentialsValidator;
  /**
   * The negotiated version is used in both the success response and the rejection response.
   */
  private final ProtocolNegotiator protocolNegotiator;
  private final ServerMessageQueueConfiguration messageQueueConfiguration;
  /**
   * Notified twice per session: once when the inbound connection is accepted, and again through
   * onClusterPeerSessionClosed when the session closes.
   */
  private final ClusterPeerSessionListener listener;
  /**
   * Streams for a session start only inside the registration callback, and only if the lifecycle
   * opens there.
   */
  private final OutboundReplicationStreams outboundReplicationStreams;

  /**
   * Read again on every accept, so the member lookup sees the cluster membership as it is at that
   * moment.
   */
  private final Cluster cluster;

  /**
   * Constructor.
   *
   * @param sessionIdGenerator {@link SessionIdGenerator} to use to generate
   * {@link InternalSessionId}s
   * @param sessionTokenGenerator {@link SessionTokenGenerator} to use
   * @param credentialsValidator {@link ClusterPeerCredentialsManager} to
   * validate cluster peer credentials
   * @param serialisers {@link SerialisationContext}
   * @param conversationSetFactory {@link ConversationSetFactory}
   * @param protocolNegotiator {@link ProtocolNegotiator}
   * @param messageQueueConfiguration {@link ServerMessageQueueConfiguration}
   * @param messageQueueFactory {@link ServerOutboundMessageQueueFactory}
   * @param multiplexerManager {@link MultiplexerManager}
   * @param serviceContext The command services
   * @param listener Listener to notify of open and close events
   * @param outboundReplicationStreams {@link OutboundReplicationStreams}
   * @param partitionOwners {@link PartitionOwners}
   * @param partitionClaimer {@link PartitionClaimer}
   * @param topicPartitioning {@link TopicPartitioning}
   * @param topicServices {@link TopicServices}
   * @param serialisedObjectRestorer to restore serialised objects
   * @param topicTree {@link TopicTree}
   * @param hz Hazelcast instance providing the cluster
   * @param partitionReadyTracker {@link PartitionReadyTracker}
   * @param lifecycleFactory The factory for the lifecycle of
   * {@link ClusterPeerSession}s
   */
  public ClusterPeerSessionManagerImpl(
      SessionIdGenerator sessionIdGenerator,
      SessionTokenGenerator sessionTokenGenerator,
      ClusterPeerCredentialsManager credentialsValidator,
      SerialisationContext serialisers,
      ConversationSetFactory conversationSetFactory,
      ProtocolNegotiator protocolNegotiator,
      ServerMessageQueueConfiguration messageQueueConfiguration,
      ServerOutboundMessageQueueFactory messageQueueFactory,
      MultiplexerManager multiplexerManager,
      ClusterPeerConnectionCommandServices serviceContext,
      ClusterPeerSessionListener listener,
      OutboundReplicationStreams outboundReplicationStreams,
      PartitionOwners partitionOwners,
      PartitionClaimer partitionClaimer,
      TopicPartitioning topicPartitioning,
      TopicServices topicServices,
      SerialisedObjectRestorer serialisedObjectRestorer,
      TopicTree topicTree,
      HazelcastInstance hz,
      PartitionReadyTracker partitionReadyTracker,
      ClusterPeerSessionLifecycleFactory lifecycleFactory) {

    // Supplies the standard multiplexer client constructor and takes the cluster from the
    // Hazelcast instance, then delegates to the package-private constructor.
    this(
        sessionIdGenerator,
        sessionTokenGenerator,
        credentialsValidator,
        serialisers,
        conversationSetFactory,
        protocolNegotiator,
        messageQueueConfiguration,
        messageQueueFactory,
        multiplexerManager,
        ClusterPeerSessionMultiplexerClientImpl::new,
        serviceContext,
        listener,
        outboundReplicationStreams,
        partitionOwners,
        partitionClaimer,
        topicPartitioning,
        topicServices,
        serialisedObjectRestorer,
        topicTree,
        hz.getCluster(),
        partitionReadyTracker,
        lifecycleFactory
    );
  }

  /**
   * Lets the caller choose the multiplexer client factory and pass a Cluster directly instead of a
   * whole HazelcastInstance.
   */
  ClusterPeerSessionManagerImpl(
      SessionIdGenerator sessionIdGenerator,
      SessionTokenGenerator sessionTokenGenerator,
      ClusterPeerCredentialsManager credentialsValidator,
      SerialisationContext serialisers,
      ConversationSetFactory conversationSetFactory,
      ProtocolNegotiator protocolNegotiator,
      ServerMessageQueueConfiguration messageQueueConfiguration,
      ServerOutboundMessageQueueFactory messageQueueFactory,
      MultiplexerManager multiplexerManager,
      ClusterPeerSessionMultiplexerClient.Factory multiplexerClientFactory,
      ClusterPeerConnectionCommandServices serviceContext,
      ClusterPeerSessionListener listener,
      OutboundReplicationStreams outboundReplicationStreams,
      PartitionOwners partitionOwners,
      PartitionClaimer partitionClaimer,
      TopicPartitioning topicPartitioning,
      TopicServices topicServices,
      SerialisedObjectRestorer serialisedObjectRestorer,
      TopicTree topicTree,
      Cluster cluster,
      PartitionReadyTracker partitionReadyTracker,
      ClusterPeerSessionLifecycleFactory lifecycleFactory) {

    // The superclass holds the shared dependencies that createSession uses to build the session,
    // its multiplexer client and its lifecycle.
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
        lifecycleFactory
    );
    this.sessionIdGenerator = sessionIdGenerator;
    this.sessionTokenGenerator = sessionTokenGenerator;
    this.credentialsValidator = credentialsValidator;
    this.protocolNegotiator = protocolNegotiator;
    this.messageQueueConfiguration = messageQueueConfiguration;
    this.listener = listener;
    this.outboundReplicationStreams = outboundReplicationStreams;
    this.cluster = cluster;
  }

  /**
   * Only the connection type check can throw to the caller. Everything after it ends either in an
   * accepted session or in a failure response on the handshake.
   */
  @Override
  public void acceptConnection(
      final SessionConfig sessionConfig,
      final ConnectionRequest connectionRequest,
      final MessageChannelFactory<MessageChannelListener>
          messageChannelFactory,
      final InboundHandshake handshake) {

    // A request of any other type is rejected immediately, before any protocol negotiation or
    // credential check.
    if (!InternalConnectionType.CLUSTER_PEER_CLIENT.equals(
        connectionRequest.getConnectionType())) {
      throw new IllegalArgumentException(
          "Cluster peer sessions must have the correct connection type");
    }

    final String principal = connectionRequest.getPrincipal();
    final Credentials credentials = connectionRequest.getCredentials();
    // Negotiated before the credentials are checked so that the failure path can also answer using
    // the agreed version.
    final ProtocolVersion negotiatedProtocol =
        protocolNegotiator.calculateProtocol(
            connectionRequest.getProtocolVersion()
        );

    // A SERVER_UUID property that is not a String fails this cast here, outside the asynchronous
    // chain.
    final String UUID =(String) connectionRequest
        .getProposedSessionProperties()
        .get("SERVER_UUID");


    // Takes the first member whose "diffusion.id" attribute equals the proposed UUID; if none
    // matches, the Optional is empty.
    Optional<HazelcastClusterMember> clusterMember = cluster
        .getMembers()
        .stream()
        .filter(m -> m.getAttribute("diffusion.id").equals(UUID))
        .map(HazelcastClusterMember::new)
        .findFirst();

    // Because exceptionally is chained after thenAccept, it handles both a failed credential check
    // and any exception thrown inside the success callback.
    credentialsValidator.checkCredentials(principal, credentials)
        .thenAccept(v -> {
          LOG.trace("Accepting connection attempt by cluster peer sessions");
          // On an empty Optional, get throws NoSuchElementException. Because this runs inside
          // thenAccept, the throw becomes a PEER_CONNECTION_FAILED response.
          ClusterMember remoteMember = clusterMember.get();
          // Called before the session exists. If the listener throws IllegalStateException to
          // refuse peer sessions, no session is created and the rejection response is sent.
          Consumer<ClusterPeerSession> onInboundConnection =
              listener.onInboundClusterPeerConnection(remoteMember);
          final ClusterPeerSession clusterPeerSession =
              acceptConnection(
                  sessionConfig,
                  connectionRequest,
                  messageChannelFactory,
                  handshake,
                  negotiatedProtocol,
                  remoteMember
              );
          // The session is handed to the consumer only after createSession has returned it.
          onInboundConnection.accept(clusterPeerSession);

        })
        .exceptionally(throwable -> {
          LOG.debug("Rejected connection attempt by cluster peer sessions",
              throwable);
          // The rejection response carries the negotiated protocol computed earlier, whatever
          // caused the failure.
          handshake.respond(ConnectionResponse.createResponse(
              negotiatedProtocol,
              ResponseCode.PEER_CONNECTION_FAILED
          ));
          // Returns null so the recovered stage completes normally and the failure goes no
          // further.
          return null;
        });
  }


  /**
   * Builds the per-connection values and the channel setup callback, then creates the session with
   * the remote member and the listener's close hook.
   */
  private ClusterPeerSession acceptConnection(
      final SessionConfig sessionConfig,
      ConnectionRequest connectionRequest,
      MessageChannelFactory<MessageChannelListener> messageChannelFactory,
      InboundHandshake handshake,
      ProtocolVersion negotiatedProtocol,
      final ClusterMember remoteMember) {

    // Generated once per accepted connection. The lambda captures it, so the handshake response
    // and the session share the same id.
    final InternalSessionId sessionId = sessionIdGenerator.next();
    // Derived from the session config. Its maximum queue size is used at the handshake, and a copy
    // with conflation turned off is used for the session.
    OutboundQueueConfiguration queueConfiguration = messageQueueConfiguration
        .getConfiguration(sessionConfig);

    // Called with the session's multiplexer client, channel listener and lifecycle. It captures
    // the request, handshake, protocol and id from this method.
    MessageChannelSetup messageChannelSetup =
        (multiplexerClient, messageChannelListener, lifecycle) -> {
          // The channel's connection info repeats the request's type, capabilities and
          // reconnection timeout, but carries the negotiated protocol rather than the requested
          // one.
          MessageChannel messageChannel = messageChannelFactory.create(
              new ConnectionInfo(
                  connectionRequest.getConnectionType(),
                  connectionRequest.getCapabilities(),
                  negotiatedProtocol,
                  connectionRequest.getReconnectionTimeout()
              ),
              multiplexerClient,
              messageChannelListener,
              Integer.MAX_VALUE);

          // A fresh session token is drawn each time this callback runs.
          ConnectionResponse connectionResponse =
              ConnectionResponse.createConnectionResponse(
                  negotiatedProtocol,
                  sessionId,
                  sessionTokenGenerator.next(),
                  sessionConfig.getSystemPingFrequency(),
                  Integer.MAX_VALUE);

          ByteBuffer formattedResponse;
          // complete returns the formatted response bytes; they are not written until the channel
          // is registered and the lifecycle opens.
          try {
            formattedResponse =
                handshake.complete(
                    connectionResponse,
                    messageChannel,
                    queueConfiguration.getMaximumQueueSize()
                );
          }
          catch (IOException e) {
            // Rethrows the IOException as unchecked so that it escapes the setup callback.
            throw new RuntimeException(e);
          }

          // The registration callback receives the multiplexer state and the client channel, which
          // the response write and the replication streams both need.
          multiplexerClient.register(
              messageChannel,
              (state, clientChannel) -> {
                // With the shown lifecycle, open only moves CONNECTING to CONNECTED. If the
                // session was closed first, it returns false, so no response is written and no
                // streams are started.
                if (lifecycle.open()) {
                  // Buffers come from the multiplexer state's direct buffer pool, and the write is
                  // tied to this session's multiplexer client.
                  messageChannel.writeResponse(
                      formattedResponse,
                      state.getDirectByteBufferPool(),
                      multiplexerClient);

                  // Set up the outbound replication streams for this new
                  // session
                  outboundReplicationStreams.onNewSession(
                      state,
                      clientChannel);
                }
              });
        };

    // The remote member is passed for two separate parameters, and the listener's closed hook
    // becomes the session's close callback.
    final ClusterPeerSession session =
        createSession(
            sessionId,
            negotiatedProtocol,
            sessionConfig,
            queueConfiguration.withConflation(false),
            remoteMember,
            remoteMember,
            listener::onClusterPeerSessionClosed,
            messageChannelSetup
        );
    LOG.debug("Accepted {}", session);
    return session;
  }

  /**
   * Builds the action run when a session starts its own close; it is bound to that session's
   * multiplexer client.
   */
  @Override
  protected Consumer<ClusterPeerSession.CloseReason> createCloseInitiatedBehaviour(
      ClusterPeerSessionMultiplexerClient multiplexerClient) {

    return closeReason -> {
      // The multiplexer client is notified first, whatever the close reason.
      multiplexerClient.onCloseInitiated();

      // For SERVER_REMOVED_FROM_CLUSTER the channel is left in place. For every other reason it is
      // closed and unregistered, with a completion callback that does nothing.
      if (closeReason != ClusterPeerSession.CloseReason.SERVER_REMOVED_FROM_CLUSTER) {
        multiplexerClient.closeMessageChannelAndUnregister(() -> {
          // Do nothing
        });
      }
    };
  }
}
