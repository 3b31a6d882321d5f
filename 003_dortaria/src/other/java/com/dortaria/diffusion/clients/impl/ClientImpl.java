package com.dortaria.diffusion.clients.impl;

import static com.dortaria.diffusion.statistics.collectors.ClientStatisticsCollector.NULL_CLIENT_STATISTICS;

import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.AuthorisationException;
import com.dortaria.diffusion.api.ConnectionType;
import com.dortaria.diffusion.api.TimeoutException;
import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.api.config.ConnectionValidationPolicyConfig;
import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.config.ReconnectConfig;
import com.dortaria.diffusion.api.config.SubscriptionValidationPolicyConfig;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.api.internal.topic.TopicImpl;
import com.dortaria.diffusion.api.message.ClientPingMessage;
import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.MessageFilter;
import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.api.message.MessageSourceType;
import com.dortaria.diffusion.api.message.ServerPingMessage;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.ClientCloseReason;
import com.dortaria.diffusion.api.publisher.ClientThrottler;
import com.dortaria.diffusion.api.publisher.ClientThrottlerType;
import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.statistics.ClientStatistics;
import com.dortaria.diffusion.api.statistics.MessageStatistics;
import com.dortaria.diffusion.api.topic.Subscription;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicInvalidException;
import com.dortaria.diffusion.api.topic.TopicSelector;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.api.whois.GeoIPData;
import com.dortaria.diffusion.api.whois.WhoIsDetails;
import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.details.ClientLocation;
import com.dortaria.diffusion.client.details.ClientSummary;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.client.types.SendOptions;
import com.dortaria.diffusion.clients.ClientListeners;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.MultiplexerClientProxy;
import com.dortaria.diffusion.clients.groups.ClientGroups;
import com.dortaria.diffusion.command.commands.ping.PingRequest;
import com.dortaria.diffusion.command.commands.ping.PingResponse;
import com.dortaria.diffusion.command.sender.PeerSession;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.comms.CommsUtils;
import com.dortaria.diffusion.comms.connection.ClientFragmentedMessageHelper;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.connection.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.InboundHandshake;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.data.CommandTopicDataImpl;
import com.dortaria.diffusion.io.message.ChannelMessage;
import com.dortaria.diffusion.io.message.MessageChannel;
import com.dortaria.diffusion.io.message.MessageChannelClosedReason;
import com.dortaria.diffusion.io.message.MessageChannelException;
import com.dortaria.diffusion.io.message.MessageChannelListener;
import com.dortaria.diffusion.io.message.MessageChannelSendResult;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.message.AbortNotificationMessage;
import com.dortaria.diffusion.message.AckMessage;
import com.dortaria.diffusion.message.ClientFragmentedMessageSender;
import com.dortaria.diffusion.message.ClientPingMessageImpl;
import com.dortaria.diffusion.message.CommandMessage;
import com.dortaria.diffusion.message.CredentialsMessage;
import com.dortaria.diffusion.message.CredentialsRejectedMessage;
import com.dortaria.diffusion.message.FetchMessage;
import com.dortaria.diffusion.message.FetchReplyMessage;
import com.dortaria.diffusion.message.FragmentedMessageHelper;
import com.dortaria.diffusion.message.MessageImpl;
import com.dortaria.diffusion.message.MessageLogger;
import com.dortaria.diffusion.message.MessageUtils;
import com.dortaria.diffusion.message.TopicControlMessage;
import com.dortaria.diffusion.message.TopicMessageImpl;
import com.dortaria.diffusion.multiplexer.MessagingMultiplexerClient;
import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.publisher.BasePublisherAccess;
import com.dortaria.diffusion.publisher.ServerEventManager;
import com.dortaria.diffusion.publisher.Subscriber;
import com.dortaria.diffusion.publisher.events.ClientPingEvent;
import com.dortaria.diffusion.publisher.events.ClientSendInvalidEvent;
import com.dortaria.diffusion.queues.NotConcurrentMessageQueue;
import com.dortaria.diffusion.queues.OutboundMessageQueue;
import com.dortaria.diffusion.queues.throttling.Throttler;
import com.dortaria.diffusion.client.types.impl.CredentialsImpl;
import com.dortaria.diffusion.statistics.collectors.ClientStatisticsCollector;
import com.dortaria.diffusion.threads.OperationScheduler;
import com.dortaria.diffusion.time.Stopwatch;
import com.dortaria.diffusion.time.TimeUtils;
import com.dortaria.diffusion.topics.selections.SelectionListener;
import com.dortaria.diffusion.topics.selections.TopicSelections;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;
import com.dortaria.diffusion.utils.Exceptions;
import com.dortaria.diffusion.utils.listener.COWListListenerSupport;
import com.dortaria.diffusion.utils.listener.ListenerSupport;
import com.dortaria.diffusion.utils.tuple.Pair;
import com.dortaria.diffusion.utils.utf8.UTF8Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of client store in topic tree.
 */
/* package */ class ClientImpl implements ClientPackageInterface, MessageChannelListener {

    private static final Logger LOG = LoggerFactory.getLogger(ClientImpl.class);

    private final SessionId sessionId;

    private final ClientContext context;

    private final ConnectorContext connectorContext;

    private final MultiplexerClientProxy multiplexerClientProxy;

    private final Stopwatch theUptimeWatch;

    private final ListenerSupport<ClientListeners.InternalClientListener> clientListeners =
            new COWListListenerSupport<>();

    /**
     * A summary of all topic selectors the client has subscribed to or attempted to subscribe to.
     */
    private final TopicSelections theTopicSelections = new TopicSelections();

    /**
     * Keyed by topic path with one subscriber per topic; capacity 8 and concurrency level 4 are
     * sizing hints only.
     */
    private final ConcurrentMap<String, Subscriber> theSubscribers = new ConcurrentHashMap<>(8, 0.75f, 4);

    private final ClientFragmentedMessageHelper theFragmentedMessageHelper = new ClientFragmentedMessageHelper();

    private final AtomicReference<ClientStatisticsCollector> currentStatistics = new AtomicReference<>(
            NULL_CLIENT_STATISTICS);

    /**
     * Used by code outside the client thread.
     */
    private final ConcurrentHashMap<String, Object> thePublisherStatisticLocks = new ConcurrentHashMap<>(4, 0.75f, 1);

    // Reference to the peer session for a unified topic client session.
    private final PeerSession peerSession;

    private volatile ConnectionInfo theConnectionInfo;

    @GuardedBy("this")
    private State state = State.CONNECTING;

    @GuardedBy("this")
    private ScheduledFuture<?> theFutureClose = null;

    /**
     * An empty string means no principal, and getCredentials returns null for it.
     */
    private volatile String principal = "";

    @Deprecated
    private volatile String v4Password;

    /**
     * 0 means no system ping is outstanding; otherwise it holds the millisecond timestamp of the
     * ping sent, which a reply must carry back to clear it.
     */
    private volatile long pendingSystemPing = 0;

    /** The time that the last message was sent to the client. */
    private volatile long theLastMessageSentTime = 0;

    /** The time that the last message was received by the server. */
    private volatile long theLastMessageReceivedTime = 0;

    /** The reason that the clientImpl was closed - may be null */
    private volatile ClientCloseReason theCloseReason = null;

    /** The reverse lookup for the IP Address. May be null */
    private volatile WhoIsDetails theWhoIsDetails;

    /** The GEO-location of the client. May be null */
    private volatile GeoIPData theGeoIPData;

    private volatile MessageChannel messageChannel;

    private Object theAttachment = null;

    /** User specified reference. */
    private String theReference = null;

    private final String clientInfoConnectorName;

    private final InternalConnectionType clientInfoConnectionType;

    /**
     * Create a new stored client. This is created when the connection and its associated processor are created and
     * during the login process.
     *
     * @param clientInfo the client info
     * @param connectorContext the connector
     * @param clientContext the current clientContext
     * @param packageDependencyFactory the factory for creating dependencies.
     * @param connectionInfo the connection information for the new client.
     * @param messageChannel the message channel that the clientImpl is using.
     * @param connectionState the client's connection state
     */
    /* package */ ClientImpl(
        ClientInfo clientInfo,
        ConnectorContext connectorContext,
        ClientContext clientContext,
        ClientFactory.PackageDependencyFactory packageDependencyFactory,
        ConnectionInfo connectionInfo,
        MessageChannel messageChannel,
        ConnectionState connectionState) {

        this.sessionId = clientInfo.getSessionId();
        this.context = clientContext;
        this.connectorContext = connectorContext;
        clientInfoConnectionType = clientInfo.getConnectionType();
        clientInfoConnectorName = clientInfo.getConnectorName();
        theUptimeWatch = new Stopwatch(context.getTimeSource());

        ConnectorConfig connectorConfig = connectorContext.getConfiguration();

        // Each client gets its own queue, configured from the connector's queue definition before
        // the proxy receives it.
        final OutboundMessageQueue clientMessageQueue = new OutboundMessageQueue(
                new NotConcurrentMessageQueue(),
                new ClientMessageQueueCallbacks(this));

        context.getMessageQueueConfiguration().configure(connectorConfig.getQueueDefinition(), clientMessageQueue);

        multiplexerClientProxy = packageDependencyFactory.createMultiplexerClientProxy(
            new OutboundClientConnectionImpl(this),
            clientMessageQueue);

        // A peer session exists only for unified API clients. Its presence selects the unified
        // path in ping, fetch, subscription and credential handling.
        if (clientInfo.isUnifiedAPI()) {
            peerSession = context.getPeerSessionFactory().createSession(this);
        }
        else {
            peerSession = null;
        }

        // Uses the same path as later reconnections, which also registers this client as the
        // channel's listener.
        setConnectionState(connectionInfo, messageChannel, connectionState);
    }

    /**
     * Update the connection state of this client.
     *
     * @param connectionInfo the connection information for the client.
     * @param messageChannel the message channel that the clientImpl is using.
     * @param connectionState the client's connection state
     */
    @Override
    public void setConnectionState(
        ConnectionInfo connectionInfo,
        MessageChannel messageChannel,
        ConnectionState connectionState) {

        this.theConnectionInfo = connectionInfo;
        this.messageChannel = messageChannel;
        // This client is registered on each new channel; closeMessageChannel detaches it again.
        messageChannel.addListener(this);
        this.theGeoIPData = connectionState.getGeoIpData();
        this.theWhoIsDetails = connectionState.getWhoIsDetails();
        setPrincipal(connectionState.getPrincipal(), connectionState.getCredentials());
    }

    @Override
    public void acceptReconnection(
        final InboundHandshake handshake,
        ConnectionInfo p_connectionInfo,
        final MessageChannel protocolHandler,
        final ConnectionState client) {

        LOG.debug("{}: acceptReconnection - {}", this, p_connectionInfo);

        // Reconnection is accepted only from AWAITING_RECONNECTION. In any other state, including
        // CONNECTED, the handshake is rejected and the session is closed with ABORTED.
        if (!setState(State.AWAITING_RECONNECTION, State.RECONNECTING)) {
            LOG.debug("{}: invalid state for reconnection", this);

            handshake.reject(ConnectionResponse.RESPONSE_ERROR);
            close(ClientCloseReason.ABORTED, null);

            return;
        }

        // Cancelled only after the state has moved to RECONNECTING. Even if the timer has already
        // started, its state check then skips completeClose.
        cancelCloseTask();

        // Clears the reason recorded by the keep-alive close, so getCloseReason reports null while
        // the session is live again.
        theCloseReason = null;

        context.getConnectionHandler().reconnect(
            null,
            handshake,
            this,
            connectorContext,
            p_connectionInfo,
            protocolHandler,
            client);
    }

    @Override
    public void acceptFailover(
        final InboundHandshake handshake,
        ConnectionInfo p_connectionInfo,
        final MessageChannel protocolHandler,
        final ConnectionState client) {

        LOG.debug("{}: acceptFailover - {}", this, p_connectionInfo);

        // Failover is accepted only for a session still in CONNECTING, and it passes through
        // RECONNECTING in the same way as a reconnection.
        if (!setState(State.CONNECTING, State.RECONNECTING)) {
            LOG.debug("{}: invalid state for failover", this);

            handshake.reject(ConnectionResponse.RESPONSE_ERROR);
            close(ClientCloseReason.ABORTED, null);

            return;
        }

        context.getConnectionHandler().reconnect(
            null,
            handshake,
            this,
            connectorContext,
            p_connectionInfo,
            protocolHandler,
            client);
    }

    @Override
    public void completeConnection(InboundHandshake handshake, MessageChannel protocolHandler, TopicSet initialTopics) {

        // Subscribe to server events
        if (getPeerSession() != null) {
            // For unified sessions this adds to the caller's set in place.
            initialTopics.add("@");
        }

        // Runs with force set, so initial topics skip the selector test. It runs before the
        // CONNECTING to CONNECTED check; if that check fails, the close that follows removes these
        // subscriptions again.
        subscribe(initialTopics, true);

        if (!setState(State.CONNECTING, State.CONNECTED)) {
            LOG.debug("Aborting connection, unexpected state: {}", this);

            handshake.reject(ConnectionResponse.RESPONSE_ERROR);
            close(ClientCloseReason.ABORTED, null);

            return;
        }

        // The largest message that fits in one output buffer once the channel's packet overhead is
        // taken off. For example, 4096 bytes of buffer with 16 bytes of overhead leaves 4080.
        final int maximumMessageSize =
            connectorContext.getConfiguration().getSocketConditioning().getOutputBufferSize() -
                protocolHandler.getPacketOverhead();

        multiplexerClientProxy.completeConnection(
            protocolHandler,
            maximumMessageSize,
            handshake,
            ConnectionResponse.okResponse(sessionId.toString()));

        LOG.debug("{} connected.", this);
    }

    @Override
    /*
     * Complete connection after reconnection is accepted.
     */
    public void completeReconnection(final InboundHandshake handshake, final MessageChannel protocolHandler) {

        if (!setState(State.RECONNECTING, State.RECONNECTED)) {
            LOG.debug("Aborting reconnection, unexpected state: {}", this);

            handshake.reject(ConnectionResponse.RESPONSE_ERROR);
            close(ClientCloseReason.ABORTED, null);

            return;
        }

        final int maximumMessageSize =
            connectorContext.getConfiguration().getSocketConditioning().getOutputBufferSize() -
                protocolHandler.getPacketOverhead();

        multiplexerClientProxy.completeConnection(
            protocolHandler,
            maximumMessageSize,
            handshake,
            ConnectionResponse.reconnectedResponse(sessionId.toString()));

        // Topic messages from this session still awaiting acknowledgement are queued again once
        // the new connection is complete, so they go out over the new channel.
        final List<TopicMessage> sentAckMessages =
            context.getClientAckManager().getSentMessagesForClient(sessionId);

        LOG.trace("Requeueing {}.", sentAckMessages);

        multiplexerClientProxy.requeueMessages(sentAckMessages);

        LOG.debug("{} reconnected.", this);
    }

    @Override
    public MessageSourceType getMessageSourceType() {
        return MessageSourceType.TOPIC_CLIENT;
    }

    @Override
    public String getClientID() {
        return sessionId.toString();
    }

    @Override
    public SessionId getSessionId() {
        return sessionId;
    }

    @Override
    public boolean isStatisticsEnabled() {
        // Statistics count as enabled whenever the collector is anything other than the shared
        // NULL_CLIENT_STATISTICS sentinel.
        return currentStatistics.get() != NULL_CLIENT_STATISTICS;
    }

    @Override
    public void startStatistics() {
        // A cheap pre-check; the compareAndSet below decides. If another thread installs its
        // collector first, the one built here is never started and is dropped.
        if (currentStatistics.get() == NULL_CLIENT_STATISTICS) {
            final ClientStatisticsCollector statistics = context.getStatisticsFactory().createClientStatistics(this);

            if (currentStatistics.compareAndSet(NULL_CLIENT_STATISTICS, statistics)) {
                statistics.start();
            }
        }
    }

    @Override
    public void stopStatistics() {
        // Swaps the sentinel back in and stops whatever was current, which is the sentinel itself
        // when statistics were never started.
        currentStatistics.getAndSet(NULL_CLIENT_STATISTICS).stop();
    }

    /**
     * Get the stored protocol version
     *
     * @return the protocol version
     */
    @Override
    public int getProtocolVersion() {
        return theConnectionInfo.getProtocolVersion();
    }

    /**
     * Get the protocol used by this clientImpl.
     *
     * @return the protocol used by this clientImpl
     */
    @Override
    public InternalConnectionType getConnectionType() {
        return clientInfoConnectionType;
    }

    @Override
    public boolean isConnected() {
        return getState().isConnected();
    }

    @Override
    public boolean isSecure() {
        MessageChannel mc = messageChannel;
        return mc != null && mc.isSecure();
    }

    /**
     * Ping the client with a tagged ping message to measure round trip time.
     *
     * @return false if client isn't connected or message can't be queued
     */
    @Override
    public boolean ping() {
        return sendPingToClient(context.getTimeSource().currentTimeMillis());
    }

    @Override
    public void setReference(String reference) {
        theReference = reference;
    }

    @Override
    public String getReference() {
        return theReference;
    }

    @Override
    public Object attach(Object obj) {
        Object oldAttachment = theAttachment;
        theAttachment = obj;
        return oldAttachment;
    }

    @Override
    public Object attachment() {
        return theAttachment;
    }

    /**
     * @return the IP address as a string.
     */
    @Override
    public String getRemoteAddress() {
        return theConnectionInfo.getRemoteAddress();
    }

    @Override
    public String getConnectorName() {
        return clientInfoConnectorName;
    }

    /**
     * @return the local port number for which the clientImpl is connected.
     */
    @Override
    public int getLocalPortNumber() {
        return connectorContext.getConfiguration().getPort();
    }

    /**
     * Request a change of principal with specified {@link Credentials}.
     *
     * @param p_newPrincipal new principal
     * @param credentials the credentials to authenticate the principal with
     * @param callback the callback notified of the result
     */
    @Override
    public void requestChangePrincipal(String p_newPrincipal, Credentials credentials,
            final ClientSession.ChangePrincipalResult callback) {
        context.getChangePrincipalValidator().validateChangePrincipal(null, callback, this, p_newPrincipal, credentials);
    }

    /**
     * Set the clients principal. For sessions without a peer session the v.4 password is taken from the
     * credentials.
     *
     * @param p_newPrincipal the new principal to represent the clientImpl.
     * @param credentials the credentials used to authenticate the new principal.
     */
    @Override
    public void setPrincipal(String p_newPrincipal, Credentials credentials) {
        principal = p_newPrincipal;
        // A v4 password is kept only for sessions without a peer session. For those, only NONE and
        // PLAIN_PASSWORD are accepted; any other type throws after the principal has already been
        // replaced.
        if (getPeerSession() == null) {
            switch (credentials.getType()) {
            case NONE:
                v4Password = null;
                break;
            case PLAIN_PASSWORD:
                // The password bytes are decoded as UTF-8 text.
                v4Password = UTF8Utils.bytesUTF8ToString(credentials.toBytes());
                break;
            default:
                throw new IllegalArgumentException("Unsupported credentials type: " + credentials);
            }
        }
    }

    /**
     * Set the clients credentials. The principal and v4 password may be changed.
     *
     * @param credentials the new credentials used to change the principal
     */
    @Override
    public void setCredentials(com.dortaria.diffusion.api.Credentials credentials) {

        principal = credentials.getUsername();

        // Unified sessions never hold a v4 password, matching setPrincipal.
        if (getPeerSession() == null) {
            v4Password = credentials.getPassword();
        }

        // Session detail listeners are told of the change here; setPrincipal does not notify them.
        context.getSessionDetailsNotifier().onPrincipalChange(this);
    }

    /**
     * @return the principal used for login.
     */
    @Override
    public String getPrincipal() {
        return principal;
    }

    /**
     * Get the v4 credentials used to authenticate the principal.
     *
     * @return the credentials or null of the credentials are not available.
     */
    @Override
    public com.dortaria.diffusion.api.Credentials getCredentials() {
        // An empty principal stands for no credentials, so null is returned rather than a
        // Credentials with an empty name.
        if ("".equals(principal)) {
            return null;
        }
        return new com.dortaria.diffusion.api.Credentials(principal, v4Password);
    }

    /**
     * @return the message channel.
     */
    @Override
    public MessageChannel getMessageChannel() {
        return messageChannel;
    }

    /**
     * @param p_topicPath the topic path
     * @return the specific Subscription object for this topic to this clientImpl. Null is returned if this clientImpl is
     * not subscribed to the specific topic.
     */
    private Subscriber getSubscriber(final String p_topicPath) {
        return theSubscribers.get(p_topicPath);
    }

    @Override
    public Subscriber getSubscriber(final Topic p_topic) {
        return theSubscribers.get(p_topic.getName());
    }

    /**
     * Get a collection of all the topics that the clientImpl has been subscribed to.
     *
     * @return a list of topic objects.
     */
    @Override
    public List<Topic> getTopics() {
        List<Topic> topics = new ArrayList<>();

        for (Subscriber subscriber : theSubscribers.values()) {
            topics.add(subscriber.getTopic());
        }

        return topics;
    }

    @Override
    public void addSelectionListener(SelectionListener sl) {
        theTopicSelections.addListener(sl);
    }

    @Override
    public void removeSelectionListener(SelectionListener sl) {
        theTopicSelections.removeListener(sl);
    }

    private void registerSubscribed(final InternalTopicSelector selector) {
        theTopicSelections.subscribe(selector);
    }

    private void registerUnsubscribe(final InternalTopicSelector selector) {
        theTopicSelections.unsubscribe(selector);
    }

    /**
     * Add all resolved topics to the session's resolved selectors.
     */
    @Immutable
    static class StoreTopicSelections implements TopicSelectorHandler {
        @Override
        public boolean subscribe(
                ClientImpl client,
                InternalTopicSelector selector,
                TopicSelector v4Selector,
                Callback callback) {
            // Records the selector so that selectsTopic covers it later; fetch records nothing.
            client.registerSubscribed(selector);
            return false;
        }

        @Override
        public boolean unsubscribe(
                ClientImpl client,
                InternalTopicSelector selector,
                TopicSelector v4Selector,
                Callback callback) {

            client.registerUnsubscribe(selector);
            return false;
        }

        @Override
        public boolean fetch(
                ClientImpl client, InternalTopicSelector selector,
                TopicSelector v4Selector,
                List<String> headers,
                Callback callback) {
            return false;
        }
    }

    /**
     * Subscribe the client to the resolved topics. The final step in the subscription process.
     */
    @Immutable
    static class UpdateSubscription implements SubscriptionHandler {
        @Override
        public void subscribe(
                boolean force,
                ClientImpl client,
                List<Topic> topics,
                SubscriptionHandler next,
                Collector collector) {
            // The last handler in the chain: it subscribes directly and never calls next.
            collector.onResponse(client.performSubscribeTopics(topics, force));
        }

        @Override
        public void unsubscribe(
                ClientImpl client,
                List<Topic> topics,
                Topics.UnsubscribeReason reason,
                SubscriptionHandler next,
                Collector collector) {

            // Reports only the topics that had a subscriber to close.
            List<Topic> unsubscribed = new ArrayList<>();
            for (Topic topic : topics) {
                if (client.performUnsubscribe(topic, reason)) {
                    unsubscribed.add(topic);
                }
            }
            collector.onResponse(unsubscribed);
        }
    }

    /**
     * Returns the V5 selector first and the V4 selector second; the second is null when the
     * expression already has a V5 prefix. A string that is neither throws TopicInvalidException
     * from the V4 parse.
     */
    Pair<InternalTopicSelector, TopicSelector> parseSelectorExpression(String expression)
        throws TopicInvalidException {

        // Attempt to parse as a V5 selector expression
        final TopicSelectorParser parser = context.getTopicSelectorParser();
        if (parser.hasValidPrefix(expression)) {
            return Pair.of(parser.parse(expression), null);
        }

        // Try to parse as V4. If this fails an exception will be thrown
        final TopicSelector legacySelector = TopicSelector.parse(expression);
        InternalTopicSelector convertedSelector =
            context.getV5TopicSelectorConverter().convertToV5(legacySelector);

        return Pair.of(convertedSelector, legacySelector);
    }

    /**
     * Subscribe to the given {@link InternalTopicSelector}.
     *
     * @param selector the selector to subscribe to
     */
    @Override
    public void subscribe(final InternalTopicSelector selector) {

        context.getSubscriptionManager().subscribe(
                this,
                selector,
                new SubscriptionHandler.Collector() {
                    @Override
                    public void onResponse(List<Topic> topics) {
                        LOG.debug("{} subscribed to {}", this, topics);
                    }
                });
    }

    /**
     * Unsubscribe from the given {@link InternalTopicSelector}.
     *
     * @param selector The internal topic selector to unsubscribe from.
     * @param reason   The reason for unsubscription.
     */
    @Override
    public void unsubscribe(final InternalTopicSelector selector, Topics.UnsubscribeReason reason) {

        context.getSubscriptionManager().unsubscribe(
                this,
                selector,
                reason,
                new SubscriptionHandler.Collector() {
                    @Override
                    public void onResponse(List<Topic> topics) {
                        LOG.debug("{} unsubscribed from {}", this, topics);
                    }
                });
    }

    @Override
    public boolean subscribe(Topic topic, boolean force) {
        if (topic == null) {
            return false;
        }

        return context.getSubscriptionManager().subscribe(force, this, topic);
    }

    @Override
    public boolean unsubscribe(Topic topic) {
        if (topic == null) {
            return false;
        }

        return context.getSubscriptionManager().unsubscribe(this, topic, Topics.UnsubscribeReason.CONTROL);
    }

    @Override
    public List<Topic> subscribe(final TopicSet p_topicSet, boolean force) {
        if (p_topicSet == null) {
            return Collections.emptyList();
        }

        SubscriptionManager manager = context.getSubscriptionManager();
        List<Topic> subscribedTopics = new ArrayList<>();

        // Invalid expressions are logged and skipped, so one bad entry does not stop the rest. The
        // result joins the topics from every valid expression, without removing duplicates.
        for (String expression : p_topicSet) {
            Pair<InternalTopicSelector, TopicSelector> parsed;

            try {
                parsed = parseSelectorExpression(expression);
            }
            catch (TopicInvalidException e) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("CLIENTS_SUBSCRIBE_TOPIC_SELECTOR_INVALID"), this, expression);
                }
                continue;
            }

            subscribedTopics.addAll(manager.subscribe(force, this, parsed.getSecond(), parsed.getFirst()));
        }

        return subscribedTopics;
    }

    @Override
    public List<Topic> unsubscribe(final TopicSet p_topicSet) {
        // The single-argument form treats the request as CONTROL.
        return unsubscribe(p_topicSet, Topics.UnsubscribeReason.CONTROL);
    }

    @Override
    public List<Topic> unsubscribe(final TopicSet p_topicSet, Topics.UnsubscribeReason reason) {
        if (p_topicSet == null) {
            return Collections.emptyList();
        }

        SubscriptionManager manager = context.getSubscriptionManager();
        List<Topic> unsubscribed = new ArrayList<>();

        // Same skip-and-continue handling as subscribe; the reason is passed unchanged to the
        // subscription manager.
        for (String expression : p_topicSet) {
            Pair<InternalTopicSelector, TopicSelector> parsed;

            try {
                parsed = parseSelectorExpression(expression);
            }
            catch (TopicInvalidException e) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("CLIENTS_UNSUBSCRIBE_TOPIC_SELECTOR_INVALID"), this, expression);
                }
                continue;
            }

            unsubscribed.addAll(manager.unsubscribe(
                    this,
                    parsed.getSecond(),
                    parsed.getFirst(),
                    reason));
        }

        return unsubscribed;
    }

    @Override
    public void fetch(InternalTopicSelector selector, final ConversationId cid) {
        // Only expected to be called for unified API sessions
        assert getPeerSession() != null : "Unified API client";

        // Unified API fetch requests carry no headers.
        List<String> headers = Collections.emptyList();

        context.getSelectorHandler().fetch(this, selector, null, headers, new TopicSelectorHandler.Callback() {
            @Override
            public void onResolve(List<Topic> topics) {
                fetchTopics(topics, cid);
            }
        });
    }

    /**
     * Unified API fetch: every reply, including the finishing one, goes out with the conversation
     * id turned into V4 headers.
     */
    private void fetchTopics(List<Topic> topics, final ConversationId cid) {
        PeerSession session = getPeerSession();

        // We may need to fetch from multiple topics before we send a finishing reply
        FetchResultTracker.ResultSender responder = new FetchResultTracker.ResultSender() {
            @Override
            public void send(TopicMessage message){
                sendFetchReplyInternal(message, MessagePriority.NORMAL, context.getV4ConversationIdHeadersTunnel()
                                .asHeaders(cid));
            }

            @Override
            public void finish(boolean success) {
                try {
                    // The finishing reply has an empty topic name and carries one byte: 1 when the
                    // fetch succeeded, 0 otherwise.
                    FetchReplyMessage finMessage = new FetchReplyMessage("", 4);
                    finMessage.put(success ? (byte) 1 : (byte) 0);
                    send(finMessage);
                }
                catch (MessageException ex) {
                    if (LOG.isWarnEnabled()) {
                        LOG.warn(I18nUtils.getText("CLIENTS_UNABLE_TO_SEND_FETCH_REPLY"),
                            this, "FETCH FIN", ex);
                    }
                }
            }
        };

        // With no matching topics the client still receives a successful finishing reply, so the
        // conversation is closed out.
        if (topics.isEmpty()) {
            responder.finish(true);
        }
        else {
            // allowNoResponse is false here, unlike on the V4 path, and the tracker receives each
            // reply for these topics.
            startFetch(topics, Collections.<String>emptyList(), false, new FetchResultTracker(session, topics, responder));
        }
    }

    @Override
    public List<Topic> fetch(TopicSet p_topicSet, final List<String> headers) throws APIException {
        if (p_topicSet == null) {
            return Collections.emptyList();
        }

        final List<Topic> topics = new ArrayList<>();

        // One callback is shared by every expression; each resolved batch is appended to the
        // result and fetched straight away.
        TopicSelectorHandler.Callback callback = new TopicSelectorHandler.Callback() {

            @Override
            public void onResolve(List<Topic> resolved) {
                topics.addAll(resolved);

                startFetch(resolved, headers, true, new FetchTopicHandler.Callback() {
                    @Override
                    public void reply(TopicMessage message) {
                        sendFetchReplyInternal(message, MessagePriority.NORMAL, headers);
                    }

                    @Override
                    public void noReply(String topicPath) {
                    }
                });
            }
        };

        for (String expression : p_topicSet) {
            Pair<InternalTopicSelector, TopicSelector> parsed;

            try {
                parsed = parseSelectorExpression(expression);
            }
            catch (TopicInvalidException e) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("CLIENTS_FETCH_TOPIC_SELECTOR_INVALID"), this, expression);
                }
                continue;
            }

            context.getSelectorHandler().fetch(this, parsed.getFirst(), null, headers, callback);
        }

        // Holds whatever the callback has added by the time the loop ends.
        return topics;
    }

    private void startFetch(
            List<Topic> topics,
            final List<String> headers,
            final boolean allowNoResponse,
            final FetchTopicHandler.Callback fetchHandlerCallback) {

        connectorContext.getFetchBatcher().schedule(
                topics,
                new OperationScheduler.Operation<Topic>() {
                    @Override
                    public boolean execute(Topic topic) {
                        // Checked for each topic when the batcher runs the operation, so queued
                        // fetches stop and return false once the client starts closing.
                        if (getState().isClosingDown()) {
                            return false;
                        }
                        else {
                            context.getFetchHandler()
                                    .fetch(
                                            topic,
                                            fetchHandlerCallback,
                                            allowNoResponse,
                                            ClientImpl.this,
                                            headers);
                            return true;
                        }
                    }
                });
    }

    /**
     * Subscribe to the given topics, returning a list of topics that the subscription was successful for.
     *
     * @param p_topics A collection of topics to subscribe.
     * @param force    Whether to subscribe without checking the topics against the client's selectors.
     * @return A list of subscribed topics.
     */
    private List<Topic> performSubscribeTopics(Collection<Topic> p_topics, boolean force) {
        List<Topic> topicsSubscribed = new ArrayList<>();

        for (Topic topic : p_topics) {
            // If the client has been closed, then no need to do anything else.
            if (getState().isClosingDown()) {
                LOG.debug("Client '{}' closed while processing subscription requests", this);
                return topicsSubscribed;
            }

            // force skips the selector test. Because of short-circuiting, performSubscribeTopic is
            // never reached for a topic the client does not select.
            if ((force || selectsTopic(topic)) && performSubscribeTopic(topic)) {
                topicsSubscribed.add(topic);
            }
        }

        return topicsSubscribed;
    }

    /**
     * @param p_topic
     *            the topic
     * @return true if subscription is authorised.
     * @throws AuthorisationException
     *             if subscription is not authorised.
     */
    @Override
    public boolean isSubscriptionAuthorised(Topic p_topic) throws AuthorisationException {
        // An existing subscription is accepted without asking the authorisation manager again.
        if (isSubscribed(p_topic)) {
            return true;
        }
        // An authorisation refusal throws, while a refusal from the connector validator only
        // returns false.
        if (!context.getAuthorisationManager().canSubscribe(this, p_topic)) {
            LOG.debug("Subscription of {} to Topic '{}' rejected by authorisation handler.", this, p_topic);
            throw new AuthorisationException("Not authorised to subscribe to topic " + p_topic);
        }

        return connectorContext.getValidator().canSubscribe(this, p_topic);
    }

    /**
     * Subscribe to the topic.
     * 
     * @param p_topic the topic to subscribe to
     * @return true if the subscription was made, else false
     */
    @Override
    public boolean performSubscribeTopic(Topic p_topic) {
        // A lock timeout is logged and reported as not subscribed. The unlock in finally runs only
        // once the lock is held.
        if (!lockTopic(p_topic)) {
            return false;
        }

        try {
            // If already subscribed, then don't carry on!
            if (isSubscribed(p_topic)) {
                // Already subscribed counts as success and returns true without creating a second
                // subscriber.
                return true;
            }

            // assume it is a Publisher's Topic, it should always be.
            TopicImpl topicImpl = (TopicImpl) p_topic;

            String topicPath = p_topic.getName();

            Subscriber sub = context.getSubscriberFactory().create(this, topicImpl, context.getTimeSource());
            // The subscriber goes into the map before the notifications, so isSubscribed and
            // getSubscriber see it while they run. On failure this method does not remove the map
            // entry itself.
            theSubscribers.put(topicPath, sub);

            try {
                context.getTopicDetailsManager().notifySubscription(sub);

                // Add the subscriber to the topic BEFORE any topic control messages.
                topicImpl.addSubscriber(sub);

                // register with the clientImpl's multiplexer client.
                multiplexerClientProxy.addSubscription(topicPath);

                // Runs last, after the topic and the multiplexer both hold the subscription.
                sub.notifyPublisherOfSubscription();
            }
            catch (final APIException ex) {
                // close the Subscriber as part of cleanup.
                sub.closeSubscriber(false, Topics.UnsubscribeReason.CONTROL);

                if (LOG.isErrorEnabled()) {
                    LOG.error(I18nUtils.getText("CLIENTS_CLIENT_SUBSCRIBE_FAILED"),
                        new Object[] { this, p_topic, ex.getMessage(), ex });
                }

                return false;
            }
        }
        finally {
            p_topic.unlock();
        }

        return true;
    }

    private boolean lockTopic(Topic p_topic) {
        try {
            p_topic.lock();
        }
        catch (TimeoutException ex) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("CLIENTS_SUBSCRIBE_LOCK_TIMEOUT"),
                    new Object[] { this, p_topic, ex });
            }
            return false;
        }

        return true;
    }

    /**
     * Expunge a subscription to the stored topic.
     * 
     * @param p_topic the topic to unsubscribe from
     * @return whether the unsubscription succeeded
     */
    @Override
    public boolean performUnsubscribe(Topic p_topic, Topics.UnsubscribeReason reason) {
        // Find the subscription for this topic to this clientImpl
        Subscriber sub = getSubscriber(p_topic.getName());

        // Only the subscriber is closed here. This method touches neither theSubscribers nor the
        // multiplexer; removeSubscriptionBySubscriber does that.
        if (sub != null) {
            sub.closeSubscriber(true, reason);
            return true;
        }

        LOG.debug("'{}' unable to unsubscribe from Topic '{}' as not subscribed.", this, p_topic);

        return false;
    }

    /**
     * Remove the subscription from the subscriber. This is used when processing an asynchronous message.
     *
     * @param topicPath  the topic path to remove from the list of subscribers
     */
    @Override
    public void removeSubscriptionBySubscriber(String topicPath) {
        // Removes the map entry and the multiplexer registration together, so the two stay in
        // step.
        theSubscribers.remove(topicPath);
        multiplexerClientProxy.removeSubscription(topicPath);

        LOG.debug("{} removed subscriber for Topic '{}'", this, topicPath);
    }

    /**
     * @param topic the topic to check subscription for
     * @return the Subscription for the specified topic or null if no subscription exists
     */
    @Override
    public Subscription getSubscription(Topic topic) {

        Subscription sub = null;

        // A null topic gives null rather than an exception.
        if (topic != null) {
            sub = theSubscribers.get(topic.getName());
        }

        return sub;
    }

    /**
     * @return the time at which the clientImpl connected.
     */
    @Override
    public long getStartTimeMillis() {
        return theUptimeWatch.startTimeMillis();
    }

    /**
     * @return the uptime as a string
     */
    @Override
    public String getUptime() {
        return Utils.formatElapsedTime(getUptimeMillis());
    }

    /**
     * @return the uptime in milliseconds
     */
    @Override
    public long getUptimeMillis() {
        return TimeUtils.fromNanoToMillis(theUptimeWatch.nanoTime());
    }

    /**
     * @return true if whoIs details are available for the clientImpl
     */
    @Override
    public boolean isResolved() {
        return theWhoIsDetails != null;
    }

    /**
     * @return the current whoIs details for the clientImpl
     */
    @Override
    public WhoIsDetails getWhoIsDetails() {
        return theWhoIsDetails;
    }

    /**
     * @return the current GEO-location details for the clientImpl
     */
    @Override
    public GeoIPData getGeoIPData() {
        return theGeoIPData;
    }

    /**
     * Abort the client immediately.
     *
     * @return true if message was sent
     */
    @Override
    public boolean abort() {
        // Only queues an abort notification at high priority and does not change the state here. A
        // closing client sends nothing.
        return !getState().isClosingDown() && sendMessage(new AbortNotificationMessage(), MessagePriority.HIGH);
    }

    /**
     * Close the clientImpl on behalf of the publisher.
     *
     * @return true if the session was closed, false if it is already closing or kept alive for reconnection
     */
    @Override
    public boolean close() {
        return close(ClientCloseReason.CLOSED_BY_PUBLISHER, null);
    }

    /**
     * Close a session with the given reason.
     *
     * @param reason the reason for closing it.
     * @param cause e.g. an exception if known
     * @return true if the session was closed, false if it is already closing or kept alive for reconnection
     */
    @Override
    public synchronized boolean close(final ClientCloseReason reason, Throwable cause) {
        // A session already CLOSING or CLOSED returns false without touching the close reason, so
        // repeated closes have no effect.
        if (getState().isClosingDown()) {
            return false;
        }

        theCloseReason = reason;

        // A recoverable reason, or an IOException anywhere in the cause chain, keeps the session
        // for reconnection. This happens only when the configured keep-alive is above zero;
        // otherwise it falls through to an immediate full close.
        if (reason.isRecoverable() || Exceptions.containsInstanceOf(cause, IOException.class)) {
            final ReconnectConfig reconnectConfig = connectorContext.getConfiguration().getReconnect();
            final long keepAliveTime = reconnectConfig.getKeepAlive();
            if (keepAliveTime > 0) {
                // The queue is switched to keep-alive with the configured depth limit before the
                // channel is dropped. The state becomes AWAITING_RECONNECTION before the timer is
                // scheduled, so acceptReconnection can claim the session once the channel is gone.
                multiplexerClientProxy.keepAlive(reconnectConfig.getMaximumQueueDepth());
                closeMessageChannel();
                setState(State.AWAITING_RECONNECTION);
                // Any earlier timer is cancelled first, so theFutureClose holds at most one
                // pending close task.
                cancelCloseTask();
                theFutureClose = context.getBackgroundExecutor().schedule(new Runnable() {
                    @Override
                    public void run() {
                        // Re-checked when the timer fires, because cancel(false) does not stop a
                        // task that has already started. If a reconnection has moved the state on,
                        // the timer does nothing.
                        if (getState() == State.AWAITING_RECONNECTION) {
                            completeClose(reason, cause);
                        }
                    }
                }, keepAliveTime, TimeUnit.MILLISECONDS);

                LOG.debug("{}: {} keeping alive for {} ms.", this, theCloseReason, keepAliveTime);
                // False tells the caller the session is still alive awaiting reconnection;
                // theCloseReason stays set until acceptReconnection clears it.
                return false;
            }
        }
        completeClose(reason, cause);
        return true;
    }

    private synchronized void cancelCloseTask() {
        if (theFutureClose != null) {
            theFutureClose.cancel(false);
            theFutureClose = null;
        }

    }

    /**
     * Both close and the keep-alive timer reach here, so the state is re-checked and only the
     * first caller tears down.
     */
    private synchronized void completeClose(final ClientCloseReason reason, Throwable cause) {
        if (getState().isClosingDown()) {
            return;
        }

        context.getCloseLogger().logClosing(sessionId, getConnectionType(), reason, cause);

        // CLOSING is set first so listeners get onClosing. It also makes the send, fetch and
        // subscribe paths that test isClosingDown stop before resources are released.
        setState(State.CLOSING);

        stopStatistics();

        cancelCloseTask();

        closeMessageChannel();

        multiplexerClientProxy.notifyClose();

        // Every subscriber is closed with CONTROL as the reason. The map is then cleared, so no
        // entry survives whatever closeSubscriber does with it.
        for (Subscriber subscriber : theSubscribers.values()) {
            subscriber.closeSubscriber(true, Topics.UnsubscribeReason.CONTROL);
        }
        theSubscribers.clear();

        theTopicSelections.clear();

        // CLOSED is set last, after subscriptions and selections are gone; this state informs no
        // listener.
        setState(State.CLOSED);
        LOG.debug("{} closed: {}.", this, theCloseReason);
    }

    /**
     * Reads the field once and nulls it before closing, so a second call finds null and does
     * nothing. The listener is detached before close is requested.
     */
    private void closeMessageChannel() {
        MessageChannel mc = messageChannel;
        if (mc != null) {
            messageChannel = null;
            mc.removeListener(this);
            mc.close(MessageChannelClosedReason.LOCAL_CLOSE_REQUESTED, null);
        }
    }

    /**
     * Remove the clientImpl from any groups to which it was added.
     */
    @Override
    public void removeFromClientGroups() {
        ClientGroups.removeClientFromGroups(this);
    }

    /**
     * @return the close reason.
     */
    @Override
    public ClientCloseReason getCloseReason() {
        return theCloseReason;
    }

    @Override
    public boolean acknowledge(TopicMessage p_message) throws APIException {
        if (p_message == null) {
            return false;
        }

        TopicMessageImpl msg = (TopicMessageImpl) p_message;

        String ackId = msg.getPendingAckId();

        // False for a message with no pending ack id. That covers one already acknowledged, one
        // that was auto-acknowledged on receipt, and one that never needed an acknowledgement.
        if (ackId == null) {
            return false;
        }

        // The pending ack id is cleared only after the AckMessage is queued, so a failed attempt
        // can be retried on the same message. If it is not queued, this throws rather than
        // returning false.
        if (sendMessage(new AckMessage(ackId), MessagePriority.NORMAL)) {
            // Only reset ack id if message has been sent
            msg.setPendingAckId(null);
            return true;
        }

        throw new APIException("Unable to acknowledge message - Client closed");
    }

    /**
     * Send a message to the client. The message queue will compile the sendMessage() message to the protocol's encoding.
     *
     * @param message  the message to send.
     * @param priority the priority of this data
     * @return true if the message was successfully sent.
     */
    @Override
    public boolean sendMessage(Message message, MessagePriority priority) {

        if (message.isTopicMessage()) {
            TopicMessageImpl topicMessage = (TopicMessageImpl) message;
            // Outbound logging happens once per call, before any fragmentation, and only while the
            // topic is still in the tree.
            TopicImpl td = (TopicImpl) context.getTopicTree().getTopic(topicMessage.getTopicName());

            if (td != null) {
                td.logOutboundMessage(topicMessage, 1);
            }

            // Determine whether we need to fragment the message.
            try {
                // A message needing fragmentation is handed to a fragmented sender and counts as
                // sent once that sender starts. A fragment() result of 0 falls through to a normal
                // send.
                if (topicMessage.requiresFragmentation() && topicMessage.fragment() > 0) {
                    ClientFragmentedMessageSender sender = context.getFragmentedSenderFactory().create(
                        (TopicMessageImpl) message, priority, this);
                    sender.start();
                    return true;
                }
            }
            catch (MessageException e) {
                // A fragmentation failure is logged and the message is dropped with false.
                LOG.error("Fragmentation failed: {}", e);
                return false;
            }
        }

        // Encode the message and make a copy.
        Message messageToSend = null;
        try {
            if (message.isTopicMessage()) {
                ((TopicMessageImpl) message).encode();
            }

            // Topic messages are encoded first; what is queued is the result of
            // duplicateLockedMessage.
            messageToSend = MessageUtils.duplicateLockedMessage(message);
        }
        catch (MessageException ex) {
            // An encode or copy failure drops the message with false and logs nothing.
            return false;
        }

        multiplexerClientProxy.sendMessage(messageToSend, priority);

        // True only means the message was handed to the multiplexer proxy, not that it reached the
        // client.
        return true;
    }

    @Override
    public void messageSendComplete(MessageChannel protocolHandler, MessageChannelSendResult result) {
        // A failed send closes the session with the channel reason converted to a client close
        // reason. A recoverable reason can still leave the session awaiting reconnection.
        if (result.hasFailed()) {
            ClientCloseReason closeReason
                = CommsUtils.convertChannelClosedReason(result.getCloseReason());

            close(closeReason, result.getFailureCause());
        }
        else if (!result.isPartial()) {
            currentStatistics.get().messageSent(result);
            theLastMessageSentTime = context.getTimeSource().currentTimeMillis();
        }
    }

    /**
     * @return the number of messages currently queued for sending.
     */
    @Override
    public int getCurrentQueueSize() {
        return multiplexerClientProxy.getCurrentQueueSize();
    }

    /**
     * @return the size of the largest history of the message queue.
     */
    @Override
    public int getLargestQueueSize() {
        return multiplexerClientProxy.getLargestQueueSize();
    }

    /**
     * Set the maximum queue size for this clientImpl.
     * @param maximumQueueSize the maximum queue size.
     */
    @Override
    public void setMaximumQueueSize(int maximumQueueSize) {
        multiplexerClientProxy.setMaximumQueueSize(maximumQueueSize);
    }

    /**
     * @return the maximum queue size.
     */
    @Override
    public int getMaximumQueueSize() {
        return multiplexerClientProxy.getMaximumQueueSize();
    }

    @Override
    public int getLowerQueueNotificationThreshold() {
        return multiplexerClientProxy.getLowerThreshold();
    }

    @Override
    public int getUpperQueueNotificationThreshold() {
        return multiplexerClientProxy.getUpperThreshold();
    }

    @Override
    public void setQueueNotificationThresholds(int p_lower, int p_upper) throws MessageException {
        // Threshold errors from the proxy are rethrown as MessageException.
        try {
            multiplexerClientProxy.setThresholds(p_lower, p_upper);
        }
        catch (DiffusionException ex) {
            throw new MessageException("Unable to set thresholds", ex);
        }
    }

    /**
     * @return the number of conflated updates.
     */
    @Override
    public long getConflationCount(boolean reset) {
        return multiplexerClientProxy.getConflationCount(reset);
    }

    @Override
    public boolean isConflating() {
        return multiplexerClientProxy.isConflating();
    }

    /**
     * Set the conflation state of the clientImpl. Conflation is used to discard repeated updates for a selected set of
     * topics.
     * @param conflate true to enable conflation; false to disable conflation
     */
    @Override
    public void setConflation(final boolean conflate) {
        multiplexerClientProxy.setConflation(conflate);
    }

    /**
     * @param topic the topic to check
     * @return true if the client is subscribed to the topic; false otherwise
     */
    @Override
    public boolean isSubscribed(final Topic topic) {
        return getSubscriber(topic.getName()) != null;
    }

    /**
     * @param topic the topic to check
     * @return true if the client selects the topic
     */
    @Override
    public boolean selectsTopic(final Topic topic) {
        return theTopicSelections.selects(topic.getName());
    }

    /**
     * Send an {@link TopicMessage} to the client.
     *
     * @param p_message the message to send. Must not be null.
     * @return true if the message was successfully sent.
     * @throws APIException on any error
     */
    @Override
    public boolean send(final TopicMessage p_message) throws APIException {
        return send(p_message, MessagePriority.NORMAL);
    }

    /**
     * Send an {@link TopicMessage} to the client.
     *
     * @param message the message to send. Must not be <code>null</code>.
     * @param priority the priority for sending the message. Higher-priority messages will be sent before
     *        lower-priority message.
     * @return <code>true</code> if the message was successfully sent; otherwise <code>false</code>
     * @throws APIException if the message was not sent and the re-try is possible
     */
    @Override
    public boolean send(final TopicMessage message, MessagePriority priority) throws APIException {
        if (getState().isClosingDown()) {
            LOG.debug("Message not sent, client is in close down state: {}.", message);
            return false;
        }

        if (message.isAckRequired()) {
            final Subscriber subscriber = getSubscriber(message.getTopicName());
            if (subscriber == null) {
                LOG.debug("Message not sent, subscriber is null: {}", message);
                return false;
            }
            else {
                Publisher pb = (Publisher) subscriber.getPublisher();

                long timeout = message.getAckTimeout();
                // A timeout of zero or less on the message falls back to the publisher's ack
                // timeout.
                if (timeout <= 0) {
                    timeout = pb.getAckTimeout();
                }
                context.getClientAckManager().createAck(message, pb, timeout);
            }
        }

        // Fetch replies go out without a subscriber; every other topic message needs an open
        // subscriber for its topic.
        if (message.isFetchReply()) {
            return sendMessage(message, priority);
        }
        else {
            final Subscriber subscriber = getSubscriber(message.getTopicName());
            if (!message.isFetchReply() && (subscriber == null || subscriber.isClosed())) {
                LOG.debug("{}: message not sent, subscriber is null or closed: {}", this, message);
                return false;
            }
        }

        return sendMessage(message, priority);
    }

    /**
     * Send an {@link FetchReplyMessage} fetch reply to the client.
     *
     * @param p_message the message to send. Must not be <code>null</code>.
     * @param headers conversation headers to reply with. Must not be <code>null</code>.
     * @return <code>true</code> if the message was successfully sent; otherwise <code>false</code>
     * @throws APIException if the message was not sent and the re-try is possible
     */
    @Override
    public boolean sendFetchReply(TopicMessage p_message, List<String> headers) throws APIException {
        return sendFetchReply(p_message, MessagePriority.NORMAL, headers);
    }

    /**
     * Send an {@link FetchReplyMessage} fetch reply to the client.
     *
     * @param p_message the message to send. Must not be <code>null</code>.
     * @param priority the priority of the message. Must not be <code>null</code>.
     * @param headers conversation headers to reply with. Must not be <code>null</code>.
     * @return <code>true</code> if the message was successfully sent; otherwise <code>false</code>
     * @throws APIException if the message was not sent and the re-try is possible
     */
    @Override
    public boolean sendFetchReply(TopicMessage p_message, MessagePriority priority, List<String> headers)
        throws APIException {
        if (p_message == null) {
            return false;
        }
        else if (p_message.isAckRequired()) {
            // Fetch replies take no part in acknowledgement, so an ack-required message throws
            // instead of returning false.
            throw new APIException("ACK not Supported");
        }

        return sendFetchReplyInternal(p_message, priority, headers);
    }

    private boolean sendFetchReplyInternal(TopicMessage p_message, MessagePriority priority, List<String> headers) {
        FetchReplyMessage replyMessage = null;
        try {
            // The reply wraps the original message together with the conversation headers; a build
            // failure is logged and returns false.
            replyMessage = new FetchReplyMessage(p_message, headers);
        }
        catch (MessageException ex) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("CLIENTS_UNABLE_TO_SEND_FETCH_REPLY"),
                    this, p_message.getTopicName(), ex);
            }

            return false;
        }

        return sendMessage(replyMessage, priority);
    }

    @Override
    public ClientThrottler throttle(final ClientThrottlerType type, final int limit) {
        // The proxy receives the output buffer size alongside the type and limit.
        return multiplexerClientProxy.throttle(
            type,
            limit,
            connectorContext.getConfiguration().getSocketConditioning().getOutputBufferSize());
    }

    @Override
    public Throttler getThrottler() {
        return multiplexerClientProxy.getThrottler();
    }

    @Override
    public boolean isThrottled() {
        return multiplexerClientProxy.isThrottled();
    }

    @Override
    public boolean removeThrottler() {
        return multiplexerClientProxy.removeThrottler();
    }

    @Override
    @Deprecated
    public int getNumberOfMessagesSent() {
        MessageStatistics statistics = currentStatistics.get().getOutboundMessageStatistics();

        // The long count is narrowed to int.
        return (int) statistics.getNumberOfMessages();
    }

    /**
     * @return the time that a message was last sent to the client.
     */
    @Override
    public long getLastMessageSentTimeMillis() {
        return theLastMessageSentTime;
    }

    @Override
    @Deprecated
    public int getNumberOfMessagesReceived() {
        MessageStatistics statistics = currentStatistics.get().getInboundMessageStatistics();

        return (int) statistics.getNumberOfMessages();
    }

    /**
     * @return the time that a message was last received by the server.
     */
    @Override
    public long getLastMessageReceivedTimeMillis() {
        return theLastMessageReceivedTime;
    }

    @Override
    public ClientStatistics getStatistics() {
        return currentStatistics.get();
    }

    @Override
    /**
     * Check the connection for this client.
     */
    public void checkConnection() {

        // Two-strike liveness check. When the channel's own check fails, the first pass sends a
        // ping and stores its timestamp in pendingSystemPing. If the next pass still fails and no
        // reply has reset the field to 0, the client is closed as CLIENT_UNRESPONSIVE. For
        // example, a failed check at 1000 ms sends a ping stamped 1000. A reply carrying 1000 puts
        // the field back to 0; without that reply, the next failed check closes the session.
        MessageChannel mc = messageChannel;
        // Only CONNECTED and RECONNECTED sessions that still have a channel are checked; sessions
        // awaiting reconnection are left to the keep-alive timer.
        if (getState().isConnected() && mc != null) {
            LOG.trace("check connection of client {}", sessionId);
            if (!mc.checkConnection()) {
                // Send a client tag message to the clientImpl and wait for a response.
                long systemPingTime = pendingSystemPing;
                if (systemPingTime > 0) {
                    // This is the second ping, so clientImpl must be dead
                    close(ClientCloseReason.CLIENT_UNRESPONSIVE, null);
                }
                else {
                    long now = context.getTimeSource().currentTimeMillis();
                    pendingSystemPing = now;
                    sendPingToClient(now);
                }
            }
        }
    }

    /**
     * Handle messages sent from the client.
     *
     * @param cm the message being received.
     */
    @Override
    public void messageReceived(MessageChannel protocolHandler, ChannelMessage cm) throws MessageChannelException {
        try {
            // Every message on this channel is cast to MessageImpl. A processing failure becomes a
            // MessageChannelException carrying PROTOCOL_ERROR.
            handleMessage((MessageImpl) cm);
        }
        catch (DiffusionException ex) {
            throw new MessageChannelException("Unable to process Message", ex,
                MessageChannelClosedReason.PROTOCOL_ERROR);
        }
    }

    @Override
    public void onSend(String path, Content content, SendOptions options) {
        // Wrap the received message
        Topic topic = context.getTopicTree().getTopic(path);
        if (topic == null) {
            throw new IllegalArgumentException("Topic: \"" + path + "\" does not exist");
        }
        TopicSendHandler.ContentWrapper wrapper = new TopicSendHandler.ContentWrapper.ForContent(topic, content, options);
        // The selector is built by prefixing ">" to the path and is passed with no V4 selector,
        // the reverse of dispatchTopicMessage. An unknown path throws IllegalArgumentException.
        InternalTopicSelector selector = context.getTopicSelectorParser().parse(">" + path);

        // Put the message in the send queue for processing
        context.getSendHandler().onMessage(this, selector, null, wrapper);
    }

    private void handleMessage(MessageImpl message) throws DiffusionException {
        // Record the message.
        currentStatistics.get().messageReceived(message);

        // Counted and timestamped before dispatch, so even unrecognised messages update statistics
        // and getLastInteraction.
        theLastMessageReceivedTime = context.getTimeSource().currentTimeMillis();

        if (message.isTopicMessage()) {
            handleTopicMessage((TopicMessageImpl) message);
        }
        else if (message.isAckMessage()) {
            context.getClientAckManager().receiveAck(message.getAckId(), this);
        }
        else if (message.isServerPingMessage()) {
            multiplexerClientProxy.serverPingResponse(
                ((ServerPingMessage) message).getCreationTime(),
                context.getTimeSource());
        }
        else if (message.isClientPingMessage()) {
            ClientPingMessage pingResponse = (ClientPingMessage) message;

            // Check if the message is a response to a system ping. If not, then forward
            // it to the server registered ping listener.
            if (pendingSystemPing != 0 && pingResponse.getCreationTime() == pendingSystemPing) {
                pendingSystemPing = 0;
            }
            else {
                ServerEventManager serverEventManager = context.getServerEventManager();
                if (serverEventManager.hasClientListeners()) {
                    serverEventManager.notify(new ClientPingEvent(this, pingResponse));
                }
            }
        }
        else if (message.isTopicControlMessage()) {
            TopicControlMessage topicControl = (TopicControlMessage) message;

            if (topicControl.isTopicAdd()) {
                // Topic additions from the client subscribe with force and skip the selector test;
                // removals use REQUESTED as the reason.
                subscribe(topicControl.getTopicSet(), true);
            }
            else {
                unsubscribe(topicControl.getTopicSet(), Topics.UnsubscribeReason.REQUESTED);
            }
        }
        else if (message.isFetchRequest()) {
            FetchMessage fetchMessage = (FetchMessage) message;
            fetch(fetchMessage.getTopicSet(), fetchMessage.getHeaders());
        }
        else if (message.isCredentialsMessage()) {
            final com.dortaria.diffusion.api.Credentials v4Credentials
                = ((CredentialsMessage) message).getCredentials();
            // Only the password goes into the new credentials; the username is passed separately
            // as the requested principal. Acceptance needs no reply here, while rejection sends a
            // CredentialsRejectedMessage back.
            Credentials credentials = CredentialsImpl.createPasswordCredentials(v4Credentials.getPassword());
            ClientSession.ChangePrincipalResult result = new ClientSession.ChangePrincipalResult() {
                    @Override
                    public void accepted() {
                    }

                    @Override
                    public void rejected() {
                        sendMessage(new CredentialsRejectedMessage(v4Credentials), MessagePriority.NORMAL);
                    }
                };

            context.getChangePrincipalValidator().validateChangePrincipal(
                    null,
                    result,
                    this,
                    v4Credentials.getUsername(),
                    credentials);
        }
        else if (message.isCloseRequest()) {
            close(ClientCloseReason.CLOSED_BY_CLIENT, null);
        }
        else {
            // Anything unmatched ends in a DiffusionException, which messageReceived turns into a
            // protocol error.
            throw new DiffusionException("Unrecognised message " + message);
        }
    }

    private void handleTopicMessage(TopicMessageImpl incoming) throws APIException {
        // Possibly reassembles a fragmented message.
        TopicMessageImpl topicMessage = incoming;
        // The path is read from the incoming fragment before reassembly and is used for the
        // subscriber lookup.
        String topicPath = topicMessage.getTopicName();

        if (FragmentedMessageHelper.isFragmentedType(topicMessage.getMessageType())) {
            // Fragments are grouped under a key prefixed with this session id; null means more
            // fragments are still needed.
            TopicMessage complete = theFragmentedMessageHelper.addFragment(topicMessage, sessionId + "-");
            if (complete == null) {
                return; // Fragmented message is not yet complete.
            }

            topicMessage = (TopicMessageImpl) complete;
        }

        // Find the subscriber for this topic
        final Subscriber subscriber = getSubscriber(topicPath);
        if (subscriber == null) {
            handleNoSubscriber(topicMessage, topicPath);
        }
        else {
            topicMessage.setTopic(subscriber.getTopic()); // Store back in Message, as this is a cached lookup.

            // Command messages are handled after fragment reassembly, like standard topic messages.
            if (topicMessage.isCommand()) {
                handleCommandMessage(topicMessage, subscriber);
            }
            else {
                // If this message requires acknowledgement we must send it back...
                if (topicMessage.isAckRequired()) {
                    // Cache the id of the acknowledgement and remove from the message
                    String ackId = topicMessage.getAckId();

                    // Use a duplicated copy of the message (so we don't have to clear ack flags etc)
                    topicMessage = topicMessage.duplicate();

                    // For auto-acknowledging subscribers the ack is sent at once. Otherwise the id
                    // is kept on the copy until acknowledge() is called.
                    if (subscriber.isAutoAcknowledging()) {
                        sendMessage(new AckMessage(ackId), MessagePriority.NORMAL);
                    }
                    else {
                        topicMessage.setPendingAckId(ackId);
                    }
                }

                if (LOG.isDebugEnabled()) {
                    LOG.debug("{}: Message from Client: {}.", this, topicMessage.toString(MessageLogger.isEnabled()));
                }

                // check authorisation before sending message to the current server
                dispatchTopicMessage(subscriber, topicMessage);
            }
        }
    }

    private void dispatchTopicMessage(Subscriber subscriber, final TopicMessage message) {
        // A message refused by the subscriber's authorisation check is only logged at debug level
        // and dropped.
        if (subscriber.canDispatch(context.getAuthorisationManager(), message)) {
            TopicSelector selector;
            try {
                // The topic name is parsed as a V4 selector; an invalid name drops the message.
                selector = TopicSelector.parse(message.getTopicName());
            }
            catch (TopicInvalidException e) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Topic Path is invalid: \"" + message.getTopicName() + "\"", e);
                }
                return;
            }

            context.getSendHandler().onMessage(
                this,
                null,
                selector,
                new TopicSendHandler.ContentWrapper.ForTopicMessage(message));
        }
        else {
            LOG.debug("The message has been rejected by the authorisation handler.");
        }
    }

    private void handleCommandMessage(TopicMessageImpl topicMessage, Subscriber subscriber) {
        TopicImpl topic = (TopicImpl) subscriber.getTopic();

        // Only command topics accept command messages; others are logged and dropped. Before the
        // command data handles a message, both the topic and the publisher are informed.
        if (topic.hasCommandData()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("{}: Command Message from Client: {}.", this, topicMessage.toString(MessageLogger.isEnabled()));
            }

            // Notify listeners that this message has been received. Notify both the topic for system-type
            // listeners and the Publisher for managed listeners.
            topic.logInboundMessage(topicMessage);
            BasePublisherAccess.logInboundMessage(topic.getBasePublisher(), topicMessage, subscriber.getClient());

            ((CommandTopicDataImpl) topic.getData()).receivedMessageFromClient((CommandMessage) topicMessage, this);
        }
        else {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("CLIENTS_COMMAND_RECEIVED_FOR_NON_COMMAND_TOPIC"),
                    new Object[] { this, topic, topicMessage });
            }
        }
    }

    private void handleNoSubscriber(TopicMessageImpl topicMessage, String topicPath) {
        // If there are client listeners, notify a clientImpl can't publish to the topic
        ServerEventManager serverEventManager = context.getServerEventManager();
        // When listeners are present the event replaces the warning; the message is dropped either
        // way.
        if (serverEventManager.hasClientListeners()) {
            serverEventManager.notify(new ClientSendInvalidEvent(this, topicMessage));
        }
        else if (LOG.isWarnEnabled()) {
            LOG.warn(I18nUtils.getText("CLIENTS_MESSAGE_RECEIVED_FOR_UNSUBSCRIBED_TOPIC"),
                this, topicPath);
        }
    }

    @Override
    public void messageChannelClosed(
        MessageChannel protocolHandler,
        MessageChannelClosedReason reason,
        Throwable cause) {

        Multiplexer multiplexer = getMultiplexerClient().getMultiplexer();
        // Closes only when there is no multiplexer or when not on the multiplexer thread. A
        // closure reported on the multiplexer thread does not close the session here.
        if (multiplexer == null || !multiplexer.isMultiplexerThread()) {
            close(CommsUtils.convertChannelClosedReason(reason), cause);
        }
    }

    @Override
    public long getLastInteraction() {
        // Zero until the first message in either direction.
        return Math.max(theLastMessageReceivedTime, theLastMessageSentTime);
    }

    @Override
    public void addQueueMessageFilter(final String Topic, final MessageFilter filter) throws TopicInvalidException {
        multiplexerClientProxy.addQueueMessageFilter(Topic, filter);
    }

    @Override
    public boolean removeQueueMessageFilter(final MessageFilter filter) {
        return multiplexerClientProxy.removeQueueMessageFilter(filter);
    }

    @Override
    public MessagingMultiplexerClient getMultiplexerClient() {
        return multiplexerClientProxy.getMultiplexerClient();
    }

    @Override
    public boolean canSubscribe(SubscriptionValidationPolicyConfig policy, Topic topic) {
        return connectorContext.getValidator().canSubscribe(policy, this, topic);
    }

    @Override
    public boolean canConnect(ConnectionValidationPolicyConfig p_config) {
        return connectorContext.getValidator().isClientValidForPolicy(p_config, this);
    }

    @Override
    public List<ConnectionValidationPolicyConfig> getConnectionValidationPolicies() {
        return connectorContext.getConfiguration().getConnectionValidationPolicies();
    }

    @Override
    public void wakeup() {
        multiplexerClientProxy.wakeup();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(128);

        // A null connection type leaves out the type, session id and state.
        ConnectionType connectionType = getConnectionType();
        if (connectionType != null) {
            sb.append(connectionType.getDisplayName()).append(' ').append(sessionId).append(' ').append(getState());
        }

        String reference = getReference();
        if (reference != null) {
            sb.append('[').append(reference).append(']');
        }

        sb.append('@').append(getRemoteAddress());

        if (theWhoIsDetails != null) {
            sb.append('(').append(theWhoIsDetails.toString()).append(')');
        }

        return sb.toString();
    }

    @Override
    public Object getPublisherStatisticsLock(String publisherName) {
        // A fast path without allocation. putIfAbsent settles races, so every caller gets the same
        // lock object for a publisher name; entries are never removed.
        Object existingLock = thePublisherStatisticLocks.get(publisherName);
        if (existingLock != null) {
            return existingLock;
        }
        else {
            final Object newLock = new Object();
            existingLock = thePublisherStatisticLocks.putIfAbsent(publisherName, newLock);

            return existingLock == null ? newLock : existingLock;
        }
    }

    private boolean sendPingToClient(long timestamp) {
        PeerSession peer = getPeerSession();
        if (peer != null) {
            peer.getServiceLocator().obtainService(StandardServices.PING)
                .sendCommand(new PingRequest(), new PingCallback(timestamp));
            // The peer path reports true as soon as the command is handed over; the outcome
            // arrives later in PingCallback.
            return true;
        }
        else {
            return sendMessage(createPingMessage(timestamp), MessagePriority.HIGH);
        }
    }

    private ClientPingMessage createPingMessage(long timestamp) {
        return new ClientPingMessageImpl(timestamp, context.getTimeSource());
    }

    @Immutable
    private final class PingCallback implements ReferenceCallback<PingResponse> {

        private final long timestamp;

        /**
         * @param timestamp creation timestamp
         */
        public PingCallback(long timestamp) {
            this.timestamp = timestamp;
        }

        @Override
        public void onResponse(PingResponse response) {
            // Same matching rule as for V4 ping replies in handleMessage. For other replies a
            // ClientPingMessage is built from this timestamp, so listeners get the same event type
            // as on the V4 path.
            if (pendingSystemPing != 0 && timestamp == pendingSystemPing) {
                LOG.trace("received system ping response for client {}", sessionId);
                pendingSystemPing = 0;
            }
            else {
                LOG.trace("publisher ping response from client {}", sessionId);
                ServerEventManager serverEventManager = context.getServerEventManager();
                if (serverEventManager.hasClientListeners()) {
                    ClientPingMessage m = createPingMessage(timestamp);
                    serverEventManager.notify(new ClientPingEvent(ClientImpl.this, m));
                }
            }
        }

        @Override
        public void onFailure() {
            LOG.trace("ping to client {} failed", sessionId);
            // A failed ping clears the pending marker, so the next failed connection check sends
            // another ping instead of closing.
            pendingSystemPing = 0;
        }
    }

    @Override
    public PeerSession getPeerSession() {
        return peerSession;
    }

    @Override
    public void addClientListener(ClientListeners.InternalClientListener listener) {
        clientListeners.add(listener);
        // Checked after adding, so a listener added while closing still gets onClosing.
        if (getState().isClosingDown()) {
            listener.onClosing(this);
        }
    }

    @Override
    public void removeClientListener(ClientListeners.InternalClientListener listener) {
        clientListeners.remove(listener);
    }

    @Override
    public ClientContext getClientContext() {
        return context;
    }

    @Override
    public ClientSummary getClientSummary() {
        return context.getSessionDetailsFactory().createClientSummary(theConnectionInfo, principal);
    }

    @Override
    public ClientLocation getClientLocation() {
        return context.getSessionDetailsFactory().createClientLocation(
            theConnectionInfo, theWhoIsDetails, theGeoIPData);
    }

    private synchronized State getState() {
        return state;
    }

    /**
     * A compare-and-set under the monitor, with listeners called after the block is left. A move
     * to the same state returns true without informing anyone.
     */
    private boolean setState(State expectedState, State newState) {
        final State oldState;
        synchronized (this) {
            oldState = state;

            if (oldState != expectedState) {
                return false;
            }

            state = newState;
        }

        if (oldState != newState) {
            LOG.debug("{}: State changed from {} to {}.", sessionId, oldState, newState);
            // Only CLOSING and RECONNECTED inform listeners; every other state uses the empty
            // inform.
            clientListeners.apply(newState, this);
        }

        return true;
    }

    /**
     * An unconditional transition; any state check is up to the caller.
     */
    private void setState(State newState) {
        final State oldState;
        synchronized (this) {
            oldState = state;
            state = newState;
        }

        if (oldState != newState) {
            LOG.debug("{}: State changed from {} to {}.", sessionId, oldState, newState);
            clientListeners.apply(newState, this);
        }
    }

    /**
     * Client states.
     */
    private static enum State implements ListenerSupport.ParameterInformer<ClientListeners.InternalClientListener, InternalClient> {
        /**
         * The user has just connected. Waiting for login details. Can be reconnected.
         */
        CONNECTING,
        /**
         * Login information is valid. Can be reconnected.
         */
        CONNECTED,
        /**
         * The client has been aborted or closed and is currently closing. Cannot be reconnected.
         */
        CLOSING {
            @Override
            public void inform(ClientListeners.InternalClientListener listener, InternalClient client) {
                listener.onClosing(client);
            }
        },
        /**
         * The client is now closed. Cannot be reconnected.
         */
        CLOSED,
        /**
         * The user has disconnected and will now await re-connection. Can be reconnected.
         */
        AWAITING_RECONNECTION,
        /**
         * The user has reconnected and is currently re-connecting. Can be reconnected.
         */
        RECONNECTING,
        /**
         * The user has reconnected and login details are valid. Can be reconnected.
         */
        RECONNECTED {
            @Override
            public void inform(ClientListeners.InternalClientListener listener, InternalClient client) {
                listener.onReconnection(client);
            }
        };
        /**
         * CLOSING and CLOSED both count as closing down; AWAITING_RECONNECTION does not.
         */
        final boolean isClosingDown() {
            return this == CLOSED || this == CLOSING;
        }

        /**
         * Only CONNECTED and RECONNECTED count as connected; RECONNECTING and
         * AWAITING_RECONNECTION do not.
         */
        final boolean isConnected() {
            return this == CONNECTED || this == RECONNECTED;
        }

        // Most states do not notify listeners.
        @Override
        public void inform(ClientListeners.InternalClientListener listener, InternalClient client) {
        }
    }
}
