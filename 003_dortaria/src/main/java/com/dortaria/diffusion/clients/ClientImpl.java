/*
 * Acts as the server-side proxy for one connected client. acceptConnection validates the
 * connection, checks licence limits and authorisation, registers with the multiplexer proxy,
 * writes the handshake and then either subscribes initial topics or requeues pending messages
 * after a reconnect. Inbound traffic arrives through the MessageChannelListener callbacks and is
 * dispatched in handleMessage; outbound messages pass through sendMessage into the multiplexer
 * client proxy. Subscriptions are held in a map keyed by topic name, optionally mirrored by
 * retained topic selections. The volatile state drives the lifecycle: close may park the client in
 * DISCONNECTED for a keep-alive period with a scheduled forceClose, which a reconnect cancels.
 */
package com.dortaria.diffusion.clients;

import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.DiffusionRuntimeException;
import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.AuthorisationException;
import com.dortaria.diffusion.api.ClientDetails;
import com.dortaria.diffusion.api.ConnectionCategory;
import com.dortaria.diffusion.api.ConnectionType;
import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.TimeoutException;
import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.config.ConnectionValidationPolicyConfig;
import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.config.SubscriptionValidationPolicyConfig;
import com.dortaria.diffusion.api.internal.topic.TopicImpl;
import com.dortaria.diffusion.api.internal.topic.TopicSelections;
import com.dortaria.diffusion.api.internal.topic.TopicSelectorAll;
import com.dortaria.diffusion.api.internal.topic.TopicSelectorName;
import com.dortaria.diffusion.api.message.ClientPingMessage;
import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.MessageFilter;
import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.api.message.MessageSourceType;
import com.dortaria.diffusion.api.message.ServerPingMessage;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.ClientCloseReason;
import com.dortaria.diffusion.api.publisher.ClientThrottler;
import com.dortaria.diffusion.api.publisher.ClientThrottlerType;
import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.publisher.Publishers;
import com.dortaria.diffusion.api.statistics.ClientStatistics;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.api.threads.ThreadService;
import com.dortaria.diffusion.api.topic.Subscription;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicInvalidException;
import com.dortaria.diffusion.api.topic.TopicSelector;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.api.topic.TopicTree;
import com.dortaria.diffusion.api.whois.GeoIPData;
import com.dortaria.diffusion.api.whois.WhoIsDetails;
import com.dortaria.diffusion.clients.ack.ClientAckManager;
import com.dortaria.diffusion.clients.groups.ClientGroups;
import com.dortaria.diffusion.clients.manager.ClientManagerInstance;
import com.dortaria.diffusion.comms.CommsUtils;
import com.dortaria.diffusion.comms.connection.ClientConnectionInfo;
import com.dortaria.diffusion.comms.connection.ClientFragmentedMessageHelper;
import com.dortaria.diffusion.comms.connection.ConnectionException;
import com.dortaria.diffusion.comms.connection.InboundHandshake;
import com.dortaria.diffusion.data.CommandTopicDataImpl;
import com.dortaria.diffusion.data.remote.RemoteServiceManager;
import com.dortaria.diffusion.data.remote.RemoteServiceTopicDataEdgeImpl;
import com.dortaria.diffusion.io.message.ChannelMessage;
import com.dortaria.diffusion.io.message.MessageChannel;
import com.dortaria.diffusion.io.message.MessageChannelClosedReason;
import com.dortaria.diffusion.io.message.MessageChannelException;
import com.dortaria.diffusion.io.message.MessageChannelListener;
import com.dortaria.diffusion.io.message.MessageChannelSendResult;
import com.dortaria.diffusion.io.message.MessageChannelState;
import com.dortaria.diffusion.licensor.Licensor;
import com.dortaria.diffusion.logs.I18nUtils;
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
import com.dortaria.diffusion.message.TopicControlMessage;
import com.dortaria.diffusion.message.TopicMessageImpl;
import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.multiplexer.MultiplexerClient;
import com.dortaria.diffusion.publisher.AuthorisationManager;
import com.dortaria.diffusion.publisher.PublisherManager;
import com.dortaria.diffusion.publisher.ServerEventManager;
import com.dortaria.diffusion.publisher.Subscriber;
import com.dortaria.diffusion.publisher.events.ClientConnectedEvent;
import com.dortaria.diffusion.publisher.events.ClientFetchInvalidEvent;
import com.dortaria.diffusion.publisher.events.ClientPingEvent;
import com.dortaria.diffusion.publisher.events.ClientResolvedEvent;
import com.dortaria.diffusion.publisher.events.ClientSendInvalidEvent;
import com.dortaria.diffusion.publisher.events.ClientSubscriptionInvalidEvent;
import com.dortaria.diffusion.queues.ClientMessageQueue;
import com.dortaria.diffusion.queues.MessageQueueFactory;
import com.dortaria.diffusion.statistics.ClientStatisticsImpl;
import com.dortaria.diffusion.statistics.Statistics;
import com.dortaria.diffusion.statistics.StatisticsService;
import com.dortaria.diffusion.utils.Exceptions;
import com.dortaria.diffusion.whois.WhoIs;
import com.dortaria.diffusion.whois.WhoIsListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MessageFormatter;

/**
 * Client proxy.
 */
public class ClientImpl
    implements Client,
    WhoIsListener,
    OutboundClientConnection,
    ClientDetails,
    MessageChannelListener {
    private static final Logger LOG = LoggerFactory.getLogger(ClientImpl.class);

    /** Connector that initiated this connection. */
    private final ConnectorConfig theConnectorConfig;
    /** The connection details. */
    private ClientConnectionInfo theConnectionInfo;
    /** Communications channel. */
    private MessageChannel theMessageChannel;
    /** Application Attachment. */
    private Object theAttachment = null;
    /** Application Tag. */
    private String theReference = null;
    /** The Topic Selections Made By Client. */
    private TopicSelections theTopicSelections = new TopicSelections();
    /** Indicates if message data should be logged. */
    private static boolean thisIsLoggingMessageData = ConfigManager.getConfig().getLogging().isLoggingMessageData();
    /** Proxy for the multiplexer client. */
    private final MultiplexerClientProxy theMultiplexerClientProxy;
    /** The State of the client through its lifecycle. */
    private volatile ClientState theState = ClientState.CONNECTING;
    /** Active subscribers for this client. */
    private final Map<String, Subscriber> theSubscribers = new ConcurrentHashMap<>(8, 0.75f, 4);
    /** Indicates if statistics are enabled. */
    private boolean isStatisticsEnabled = false;
    /** The statistics for this client. */
    private ClientStatisticsImpl theStatistics;
    /** The client connection start time. */
    private long theStartTime;
    /** Time last message was sent to the client. */
    private volatile long theLastMessageSentTime = 0L;
    /** Time last message was received from client. */
    private volatile long theLastMessageReceivedTime = 0L;
    /** WHOIS details of the client. */
    private WhoIsDetails theWhoIsDetails = null;
    /** GeoIP details of the client. */
    private GeoIPData theGeoIPData = null;
    /** Reason for closure. */
    private volatile ClientCloseReason theCloseReason = null;
    /** Statistic - Number of messages sent to client. */
    private int theNumberOfMessagesSent = 0;
    /** Statistic - Number of messages received from client. */
    private int theNumberOfMessagesReceived = 0;
    /** Queued future for closing (keepalives). */
    private ScheduledFuture<?> theFutureClose = null;
    /** Outstanding client ping time. */
    private volatile long theSystemPingTime = 0;
    /** Fragment helper for fragmented messages. */
    private final ClientFragmentedMessageHelper theFragmentedMessageHelper = new ClientFragmentedMessageHelper();
    /** Indicates if this client should remember its topic selections. */
    private boolean thisRetainsTopicSelections = true;
    /** The client validator. */
    private final ClientValidator theValidator;

    /**
     * This instance holds no fields, so every client built with the one-argument constructor
     * shares it.
     */
    private static final ClientExternalDependencies DEFAULT_DEPS = new DefaultClientExternalDependencies();

    /**
     * Collects the static and singleton collaborators this class calls, so that a different
     * implementation can be passed to the two-argument constructor; each client-specific method
     * receives the calling client as its first argument.
     */
    interface ClientExternalDependencies {
        ClientMessageQueue createClientMessageQueue(ClientImpl client, String queueDefinition);

        MultiplexerClientProxy createMultiplexerClientProxyImpl(ClientImpl client, ClientMessageQueue messageQueue);

        ClientValidator createClientValidator(ClientImpl client, ConnectorConfig config);

        /**
         * Called by sendMessage only after the message has been split into fragments; sendMessage
         * reports success as soon as this returns, so the fragments are delivered by whatever this
         * call starts.
         */
        void fragmentedMessageSend(TopicMessageImpl message, MessagePriority priority, ClientImpl client);

        /**
         * Consulted first in verifyConnectionPermittedByLicense; a false result rejects the
         * connection before any client state is changed.
         */
        boolean validateLicencedUserLimit();

        boolean hasProductLicenceExpired(String product);

        /**
         * Called from forceClose after the subscribers have been closed and before the subscriber
         * map is cleared.
         */
        void notifyClientClosed(ClientImpl client);

        /**
         * Called from start at the beginning of every accepted connection or reconnection, before
         * the state is moved out of CONNECTING.
         */
        void notifyClientConnected(ClientImpl client);

        Subscriber createSubscriber(ClientImpl client, TopicImpl topic);

        TopicTree getTopicTree();

        /**
         * Selector-level check, used while turning fetch patterns into selectors.
         */
        boolean canFetch(ClientImpl client, TopicSelector topicSelector);

        /**
         * Per-topic check, used in the fetch loop for every resolved topic whose parent was not
         * already denied.
         */
        boolean canFetch(ClientImpl client, Topic topic);

        /**
         * Used only to run deferred fetch batches after a delay.
         */
        void schedule(RunnableTask runnable, long timeout, TimeUnit unit) throws APIException;

        /**
         * Selector-level check applied in subscribe(TopicSet) to selectors that are not plain,
         * existing topic names.
         */
        boolean canSubscribe(ClientImpl client, TopicSelector topicSelector);

        /**
         * Checked in authoriseConnection once the client ID is set, so the authorisation code can
         * see it.
         */
        boolean canConnect(ClientImpl client);
    }

    /**
     * Production implementation: each method forwards directly to the matching static service or
     * singleton.
     */
    public static class DefaultClientExternalDependencies implements ClientExternalDependencies {
        @Override
        public ClientMessageQueue createClientMessageQueue(ClientImpl clientImpl, String queueDefinition) {
            return MessageQueueFactory.createClientMessageQueue(clientImpl, queueDefinition);
        }

        @Override
        public MultiplexerClientProxy createMultiplexerClientProxyImpl(
            ClientImpl clientImpl,
            ClientMessageQueue messageQueue) {
            return new MultiplexerClientProxyImpl(clientImpl, messageQueue);
        }

        @Override
        public ClientValidator createClientValidator(ClientImpl client, ConnectorConfig config) {
            return new ClientValidator(client, config);
        }

        @Override
        public void fragmentedMessageSend(TopicMessageImpl message, MessagePriority priority, ClientImpl client) {
            // A new sender is built for each fragmented message and started here; nothing is
            // returned, so a delivery failure cannot reach sendMessage's result.
            new ClientFragmentedMessageSender(message, priority, client).start();
        }

        @Override
        public boolean validateLicencedUserLimit() {
            // The licence check is made against a fixed product name together with the number of
            // clients the client manager currently knows about.
            String productName = "Diffusion";
            int clientsCount = ClientManagerInstance.INSTANCE.getNumberOfClients();
            return Licensor.validateUserLimit(productName, clientsCount);
        }

        @Override
        public boolean hasProductLicenceExpired(String productName) {
            return Licensor.hasProductExpired(productName);
        }

        @Override
        public void notifyClientClosed(ClientImpl client) {
            ClientManagerInstance.INSTANCE.clientClosed(client);
        }

        @Override
        public void notifyClientConnected(ClientImpl client) {
            ClientManagerInstance.INSTANCE.clientConnected(client);
        }

        @Override
        public Subscriber createSubscriber(ClientImpl client, TopicImpl topic) {
            return new Subscriber(client, topic);
        }

        @Override
        public TopicTree getTopicTree() {
            // The same tree is also read directly through Publishers in subscribe(TopicSet) and
            // sendMessage.
            return Publishers.getTopicTree();
        }

        @Override
        public boolean canFetch(ClientImpl client, TopicSelector topicSelection) {
            return AuthorisationManager.canFetch(client, topicSelection);
        }

        @Override
        public boolean canFetch(ClientImpl client, Topic topic) {
            return AuthorisationManager.canFetch(client, topic);
        }

        @Override
        public void schedule(RunnableTask runnable, long timeout, TimeUnit unit) throws APIException {
            ThreadService.schedule(runnable, timeout, unit);

        }

        @Override
        public boolean canSubscribe(ClientImpl client, TopicSelector topicSelection) {
            return AuthorisationManager.canSubscribe(client, topicSelection);
        }

        @Override
        public boolean canConnect(ClientImpl client) {
            return AuthorisationManager.canConnect(client);
        }

    }

    /**
     * Assigned once in the constructor; all collaborator calls that go through the interface use
     * this reference.
     */
    private final ClientExternalDependencies theExternalDependencies;

    /**
     * Uses the shared default dependencies.
     */
    public ClientImpl(ConnectorConfig config) {
        this(config, DEFAULT_DEPS);
    }

    /**
     * Constructor.
     *
     * @param config
     *            Configuration of the connector that accepted this client
     * @param deps
     *            External dependencies used by this client
     */
    public ClientImpl(ConnectorConfig config, ClientExternalDependencies deps) {
        // Must be assigned before the factory calls below, which read it; placing it after them
        // would make those calls hit a null reference.
        theExternalDependencies = deps;
        // Set the start time
        theConnectorConfig = config;
        // Wall-clock start, used by getUptimeMillis and getStartTimeMillis.
        theStartTime = System.currentTimeMillis();
        // Create multiplexer client proxy
        ClientMessageQueue queue =
            theExternalDependencies.createClientMessageQueue(this, theConnectorConfig.getQueueDefinition());
        // The queue built just above is handed to the proxy and is reached only through it from
        // here on; this client is passed to both factories before its constructor has finished.
        theMultiplexerClientProxy = theExternalDependencies.createMultiplexerClientProxyImpl(this, queue);
        // The validator uses the same connector configuration and backs canSubscribe, canConnect
        // and the check in subscribeTopic.
        theValidator = theExternalDependencies.createClientValidator(this, config);
    }

    @Override
    public MessageSourceType getMessageSourceType() {
        return MessageSourceType.TOPIC_CLIENT;
    }

    @Override
    public String getClientID() {
        // Returns "?" until a connection info with an ID is present, for example before
        // acceptConnection; the reconnect checks in validateConnectionDetails compare an incoming
        // ID against this value.
        String id = null;
        if (theConnectionInfo != null) {
            id = theConnectionInfo.getClientId();
        }
        if (id == null) {
            id = "?";
        }
        return id;
    }

    @Override
    public boolean isStatisticsEnabled() {
        return isStatisticsEnabled;
    }

    /**
     * Returns this client statistics object reference.
     *
     * @return This client statistics or null
     */
    protected ClientStatistics getStatistics() {
        return theStatistics;
    }

    @Override
    public synchronized void startStatistics() {
        // Synchronized with stopStatistics so the flag and handler registration change together;
        // the statistics object is created once and reused on later restarts.
        if (!isStatisticsEnabled) {
            isStatisticsEnabled = true;
            if (theStatistics == null) {
                theStatistics = new ClientStatisticsImpl(this);
            }
            try {
                Statistics.registerHandler(theStatistics);
            } catch (APIException ex) {
                // Registration failure turns the flag back off, so messageReceived and
                // messageSendComplete do not feed statistics that are not registered.
                isStatisticsEnabled = false;
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Unable to register StatisticsHandler for {}", getClientID());
                }
            }
        }
    }

    @Override
    public synchronized void stopStatistics() {
        if (isStatisticsEnabled) {
            isStatisticsEnabled = false;
            // The statistics object is kept after removal so that a later startStatistics reuses
            // it with its accumulated values.
            if (theStatistics != null) {
                StatisticsService.removeHandler(theStatistics);
            }
        }
    }

    @Override
    public int getProtocolVersion() {
        // Reports 0 while no connection info has been set.
        if (theConnectionInfo != null) {
            return theConnectionInfo.getProtocolVersion();
        }
        return 0;
    }

    @Override
    public ConnectionType getConnectionType() {
        return getConnectionType(theConnectionInfo);
    }

    /**
     * Static and taking the info as a parameter so the licence checks can classify a connection
     * before it is stored in this client.
     */
    private static ConnectionType getConnectionType(ClientConnectionInfo connectionInfo) {
        ConnectionType connectionType = null;
        if (connectionInfo != null) {
            connectionType = connectionInfo.getConnectionType();
        }
        if (connectionType == null) {
            // When no type is known, the type registered under this fixed byte code is used
            // instead, so callers get a type whenever that registry lookup finds one.
            connectionType = DiffusionVM.INSTANCE.getConnectionTypes().getByByte((byte) 20);
        }
        return connectionType;
    }

    @Override
    public boolean isConnected() {
        return theState.isConnected();
    }

    @Override
    public boolean isSecure() {
        boolean isSecure = false;
        // Reads the field once into a local so the null test and the call use the same channel
        // even if closeMessageChannel clears the field in between.
        MessageChannel channel = theMessageChannel;
        if (channel != null) {
            isSecure = channel.isSecure();
        }
        return isSecure;
    }

    @Override
    public boolean ping() {
        boolean pingOK = false;
        try {
            // This ping does not set the system ping time, so its reply reaches the
            // ClientPingEvent branch of handleMessage rather than the system-ping check.
            pingOK = sendMessage(new ClientPingMessageImpl(), MessagePriority.HIGH);
        } catch (Throwable t) {
            // Any throwable from building or sending the ping closes the client as an internal
            // error, and false is returned.
            close(ClientCloseReason.INTERNAL_ERROR, t);
        }
        return pingOK;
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
    public Object attach(Object attachment) {
        // Returns the previous attachment, or null on the first call.
        Object ret = theAttachment;
        theAttachment = attachment;
        return ret;
    }

    @Override
    public Object attachment() {
        return theAttachment;
    }

    @Override
    public String getRemoteAddress() {
        // Null until a connection has been accepted.
        if (theConnectionInfo != null) {
            return theConnectionInfo.getRemoteAddress();
        }
        return null;
    }

    @Override
    public String getConnectorName() {
        return theConnectorConfig.getName();
    }

    @Override
    public int getLocalPortNumber() {
        return theConnectorConfig.getPort();
    }

    @Override
    public void setCredentials(Credentials credentials) {
        // Credentials given before a connection info exists are discarded rather than stored.
        if (theConnectionInfo != null) {
            theConnectionInfo.setCredentials(credentials);
        }
    }

    @Override
    public Credentials getCredentials() {
        if (theConnectionInfo != null) {
            return theConnectionInfo.getCredentials();
        }
        return null;
    }

    /**
     * Gets this clients communication channel.
     *
     * @return The clients communications channel
     */
    public MessageChannel getMessageChannel() {
        return theMessageChannel;
    }

    /**
     * Gets all topic selections made by client.
     *
     * @return All topic selections made by client
     */
    public TopicSelections getTopicSelections() {
        return theTopicSelections;
    }

    /**
     * Subscribe to initial topics.
     */
    private void subscribeInitialTopics() {
        // Requires theConnectionInfo to be set; it is only called from acceptConnection after the
        // new info has been stored.
        TopicSet initialTopics = theConnectionInfo.getInitialTopics();
        if (!initialTopics.isEmpty()) {
            // Initial topics are subscribed with alwaysSend set, which bypasses the selection
            // match in subscribeTopics.
            subscribe(initialTopics, true);
        }
    }

    /**
     * Gets subscriber for given Topic name.
     *
     * @param topicName
     *            Name of Topic to obtain subscriber for
     * @return Subscriber for given Topic or null if not subscribed
     */
    private Subscriber getSubscriber(String topicName) {
        return theSubscribers.get(topicName);
    }

    @Override
    public List<Topic> getTopics() {
        // Builds a fresh list from the map values on each call, so later subscription changes do
        // not alter a list already returned.
        List<Topic> subbedTopics = new ArrayList<>();
        for (Subscriber subscriber : theSubscribers.values()) {
            subbedTopics.add(subscriber.getTopic());
        }
        return subbedTopics;
    }

    @Override
    public boolean subscribe(Topic topic, boolean alwaysSend) {
        // Without alwaysSend an existing subscription short-circuits to false; with alwaysSend the
        // call goes ahead and subscribeTopic re-notifies the publisher of an existing
        // subscription.
        if (topic != null && (alwaysSend || !isSubscribed(topic))) {
            // A non-empty result means subscribeTopic created a new subscriber for this topic;
            // without alwaysSend that only happens when selectsTopic already matches it.
            if (subscribeTopics(Collections.singleton(topic), alwaysSend).size() > 0) {
                // The topic name is recorded as a selector only for alwaysSend subscriptions,
                // because the others already matched the retained selections.
                if (thisRetainsTopicSelections && alwaysSend) {
                    try {
                        getTopicSelections().addSubscription(TopicSelector.parse(topic.getName()));
                    } catch (Exception e) {
                        // This should never happen unless TopicSelector.parse() is broken
                        String errorMessage = "Unexpected TopicSelector parse error";
                        // At this point the subscription already exists, so this exception leaves
                        // the client subscribed but without the matching selection.
                        throw new DiffusionRuntimeException(errorMessage, e);
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public List<Topic> subscribe(TopicSet topicSet, boolean valueAlwaysSent) {
        // The immutable empty list is returned for a null or empty set.
        List<Topic> topicsSubscribed = Collections.emptyList();
        if (topicSet != null && topicSet.size() != 0) {
            TopicTree topicTree = Publishers.getTopicTree();
            // Linked sets drop duplicate selectors and missing names while keeping their request
            // order for resolution and events.
            LinkedHashSet<TopicSelector> selectors = new LinkedHashSet<>();
            LinkedHashSet<String> invalidTopicsForSelector = new LinkedHashSet<>();
            for (String selectorString : topicSet) {
                try {
                    // A parse failure skips only this pattern: the catch below logs it and the
                    // loop moves on to the next one.
                    TopicSelector topicSelector = TopicSelector.parse(selectorString);
                    boolean canSubscribe = true;
                    // A selector that selects every topic is rejected by throwing into the same
                    // catch, so it is logged like an unparsable pattern.
                    if (topicSelector.selectsAllBelow() && topicSelector instanceof TopicSelectorAll) {
                        throw new TopicInvalidException("Select all topics not permitted");
                    }
                    if (topicSelector.isTopicNameSelector()) {
                        boolean selectorMatchesTopics = true;
                        // For a name selector that also selects children while remote routing is
                        // on, a matching remote edge takes over the request: the selector is sent
                        // there, retained locally if selections are kept, and not resolved against
                        // the local tree or authorised here.
                        if (topicSelector.selectsChildren() && RemoteServiceManager.isRoutingSubscribes()) {
                            RemoteServiceTopicDataEdgeImpl edge =
                                RemoteServiceManager.getRemoteRoutingService(topicSelector);
                            if (edge != null) {
                                edge.sendSelectorSubscriptionRequest(this, topicSelector);
                                selectorMatchesTopics = false;
                                if (thisRetainsTopicSelections) {
                                    getTopicSelections().addSubscription(topicSelector);
                                }
                                canSubscribe = false;
                            }
                        }
                        if (selectorMatchesTopics) {
                            // A name selector that does not select all below names one topic; if
                            // that topic is absent, the name is kept for the invalid-subscription
                            // event sent after subscribing.
                            if (!topicSelector.selectsAllBelow()) {
                                String topicName = ((TopicSelectorName) topicSelector).getTopicName();
                                if (!topicTree.hasTopic(topicName)) {
                                    invalidTopicsForSelector.add(topicName);
                                }
                            }
                            // A plain name selector is added without the selector-level
                            // authorisation, because subscribeTopic later checks each resolved
                            // topic through the validator; it is added even for a missing topic,
                            // where it resolves to nothing.
                            if (!topicSelector.selectsChildren()) {
                                canSubscribe = false;
                                selectors.add(topicSelector);
                            }
                        }
                    }
                    // Wildcard selectors and name selectors that select children reach here and
                    // must pass the selector-level check; a rejection is only logged and the
                    // selector is dropped.
                    if (canSubscribe) {
                        if (theExternalDependencies.canSubscribe(this, topicSelector)) {
                            selectors.add(topicSelector);
                        } else {
                            if (LOG.isDebugEnabled()) {
                                LOG.debug(
                                    "{} Unable to subscribe using Topic selector '{}' - rejected by authorisation handler.",
                                    this,
                                    topicSelector);
                            }
                        }
                    }
                } catch (TopicInvalidException ex) {
                    // Invalid Topic Selector
                    if (LOG.isWarnEnabled()) {
                        LOG.warn(I18nUtils.getText("CLIENTS_SUBSCRIBE_TOPIC_SELECTOR_INVALID"), this, selectorString);
                    }
                }
            }
            // The tree resolves all accepted selectors together and subscribeTopics applies the
            // per-topic checks; valueAlwaysSent is passed on as the alwaysSend flag.
            topicsSubscribed = subscribeTopics(topicTree.getTopics(selectors), valueAlwaysSent);
            if (!topicsSubscribed.isEmpty()) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("{} subscribed to {}.", this, topicsSubscribed);
                }
            }
            // Missing topic names are reported after the subscription attempt, one debug entry and
            // one event per distinct name.
            for (String missingTopic : invalidTopicsForSelector) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(
                        "{} Unable to subscribe to Topic '{}' - Topic does not exist",
                        this,
                        missingTopic);
                }
                if (ServerEventManager.hasClientListeners()) {
                    ServerEventManager.notify(new ClientSubscriptionInvalidEvent(this, missingTopic));
                }
            }
            // Only selectors accepted above are retained here; rejected ones are not, and
            // remote-routed ones were already added inside the loop.
            if (thisRetainsTopicSelections) {
                getTopicSelections().addSubscriptions(selectors);
            }
        }
        return topicsSubscribed;
    }

    @Override
    public List<Topic> fetch(TopicSet topicsNames, List<String> propertyKeys) throws APIException {
        // The returned list includes topics placed in deferred batches whose fetch has not run
        // yet.
        List<Topic> topicsFetched = new ArrayList<>();
        if (topicsNames == null || topicsNames.size() == 0) {
            // No Topic selections
            return topicsFetched;
        }
        // The resolved topics depend on the order convertFetchTopicSetToSelectors produced and on
        // the tree's own resolution.
        TopicTree topicTree = theExternalDependencies.getTopicTree();
        LinkedHashSet<TopicSelector> selectors =
            convertFetchTopicSetToSelectors(topicsNames, propertyKeys, topicTree);
        // Fetch Topics from fetch selections
        Set<Topic> selectorTopics = topicTree.getTopics(selectors);
        // Holds topics refused in this call so that a child is skipped without asking again when
        // its parent was refused earlier in the same iteration.
        Set<Topic> topicsDenied = new HashSet<>();
        // A batch size of 0 disables batching and every permitted topic is fetched immediately.
        int maxFetchesPerBatch = theConnectorConfig.getFetchPolicy().getBatchSize();
        List<TopicImpl> fetchBatch = null;
        int fetchesInBatch = 0;
        int batchNumber = 0;
        for (Topic topic : selectorTopics) {
            // If the topics parent is validating, we dont know if the
            // authhandler has rejected the parent or not.
            // So to be safe, we'll continue here and let the authhandler
            // make the decision about the child.
            boolean isChildValidating = ((TopicImpl) topic).isChildValidatingTopic();
            // A child-validating topic always gets its own decision, even when its parent was
            // refused.
            if (!isChildValidating && topicsDenied.contains(topic.getParent())) {
                // Topic has been blocked by parent
                topicsDenied.add(topic);
            } else {
                // Determine if client can fetch topic
                if (theExternalDependencies.canFetch(this, topic)) {
                    // Check if adding this topic to the fetch batch will exceed maximum batch size
                    // If it does, a new batch will be configured and added to the fetch deferral queue
                    // The delay gets longer for each batch
                    if ((maxFetchesPerBatch == 0) || (fetchesInBatch < maxFetchesPerBatch)) {
                        ((TopicImpl) topic).performFetch(this, propertyKeys);
                    } else {
                        // fetchesInBatch counts every permitted topic and is never reset. With
                        // batch size 2 and seven permitted topics, topics 1 and 2 are fetched now;
                        // 3 and 4 form batch 1, scheduled at delay×1; 5 and 6 form batch 2 at
                        // delay×2; 7 starts batch 3, which the flush after the loop schedules at
                        // delay×3.
                        if (fetchBatch == null) {
                            fetchBatch = new ArrayList<>(maxFetchesPerBatch);
                            batchNumber++;
                        }
                        fetchBatch.add(((TopicImpl) topic));
                        // A batch is scheduled as soon as it holds the configured number of
                        // topics, and the next overflow topic starts a new batch with a higher
                        // number.
                        if (fetchBatch.size() == maxFetchesPerBatch) {
                            delayedFetchBatch(propertyKeys, batchNumber, fetchBatch);
                            fetchBatch = null;
                        }
                    }
                    // Counted as fetched whether it ran now or was deferred.
                    topicsFetched.add(topic);
                    fetchesInBatch++;
                } else {
                    // Permission denied
                    if (LOG.isTraceEnabled()) {
                        LOG.trace("{} fetch of Topic '{}' rejected by authorisation handler.", this, topic);
                    }
                    // If the topics parent is validating, we dont know if the
                    // authhandler has rejected the parent or not.
                    // So to be safe, dont add to topics denied list
                    if (!isChildValidating) {
                        // Only topics that are not child-validating are remembered, because only
                        // those may be used to block their children.
                        topicsDenied.add(topic);
                    }
                }
            }
        }
        // Schedules the final partial batch, if any; a scheduling failure propagates out of fetch
        // after the earlier immediate fetches have already run.
        if (fetchBatch != null) {
            delayedFetchBatch(propertyKeys, batchNumber, fetchBatch);
        }
        return topicsFetched;
    }

    /**
     * The delay is the policy delay multiplied by the batch number, so batches run in sequence:
     * with a 100 ms delay, batch 3 runs about 300 ms after scheduling.
     */
    private void delayedFetchBatch(final List<String> propertyKeys,
                                   final int batchNumber,
                                   final List<TopicImpl> fetchBatch) throws APIException {
        RunnableTask sendFetchBatch = new RunnableTask() {
            @Override
            public void run() {
                // A client that began closing before the task ran skips the whole batch.
                if (theState.isCloseDown()) {
                    return;
                }
                for (final TopicImpl t : fetchBatch) {
                    // Uses the enclosing client, not the task, as the fetching client.
                    t.performFetch(ClientImpl.this, propertyKeys);
                }
            }
        };
        theExternalDependencies.schedule(sendFetchBatch,
                                         theConnectorConfig.getFetchPolicy().getDelay() * batchNumber,
                                         TimeUnit.MILLISECONDS);
    }

    /**
     * Returns selectors in request order. A name selector for a missing topic is reported and
     * dropped; a simple existing name skips the selector check because the fetch loop authorises
     * each topic; wildcarded names and other selectors must pass the selector-level check.
     */
    private LinkedHashSet<TopicSelector> convertFetchTopicSetToSelectors(TopicSet topicsNames,
                                                                         List<String> propertyKeys,
                                                                         TopicTree topicTree) {
        // Process the TopicSelections
        LinkedHashSet<TopicSelector> selectors = new LinkedHashSet<>();
        for (String selectionPattern : topicsNames) {
            try {
                boolean canFetch = true;
                TopicSelector topicSelector = TopicSelector.parse(selectionPattern);
                if (topicSelector.isTopicNameSelector()) {
                    String topicName = ((TopicSelectorName) topicSelector).getTopicName();
                    if (!topicTree.hasTopic(topicName)) {
                        // Topic does not exist
                        notifyInvalidFetch(propertyKeys, topicName);
                        canFetch = false;
                    } else if (topicSelector.isSimpleTopicNameSelector()) {
                        // Non-wildcarded topic name, authorised per topic when fetched
                        canFetch = false;
                        selectors.add(topicSelector);
                    }
                    // else wildcarded topic - have to fetch from topic tree
                }
                if (canFetch) {
                    if (theExternalDependencies.canFetch(this, topicSelector)) {
                        selectors.add(topicSelector);
                    } else {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug(
                                "{} Unable to fetch using Topic selector '{}' - Rejected by authorisation handler.",
                                this,
                                topicSelector);
                        }
                    }
                }
            } catch (TopicInvalidException ex) {
                // Invalid Topic Selector
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("CLIENTS_FETCH_TOPIC_SELECTOR_INVALID"), this, selectionPattern);
                }
            }
        }
        return selectors;
    }

    /**
     * Protected, so a subclass can change how a fetch of a missing topic is reported.
     */
    protected void notifyInvalidFetch(List<String> propertyKeys, String topicName) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("{} Unable to fetch Topic '{}' - Topic does not exist.", this, topicName);
        }
        if (ServerEventManager.hasClientListeners()) {
            ServerEventManager.notify(new ClientFetchInvalidEvent(this, topicName, propertyKeys));
        }
    }

    /**
     * Subscribes this client to given Topics.
     *
     * @param topics
     *            Topics to subscribe to (or null)
     * @param alwaysSend
     *            Flag that indicates if messages are always sent under conflation
     * @return List of subscribed Topics
     */
    private List<Topic> subscribeTopics(Set<Topic> topics, boolean alwaysSend) {
        // The returned list holds only the topics newly subscribed by this call.
        List<Topic> subscribedTopics = new ArrayList<>();
        if (topics == null) {
            return subscribedTopics; // Shouldn't really come here
        }
        Set<Topic> deniedTopics = new HashSet<>();
        for (Topic topic : topics) {
            // Re-checked for each topic so a close during a long subscription stops the loop; the
            // topics subscribed so far are still returned.
            if (theState.isCloseDown()) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Client '{}' closing while processing subscription requests", this);
                }
                return subscribedTopics; // Client closing down
            }
            // As in fetch, a child-validating topic is never blocked by its parent and is never
            // recorded as denied.
            boolean isChildValidating = ((TopicImpl) topic).isChildValidatingTopic();
            if (!isChildValidating && deniedTopics.contains(topic.getParent())) {
                // Topic has been blocked by parent
                deniedTopics.add(topic);
            } else if (alwaysSend || selectsTopic(topic)) {
                try {
                    // Authorisation is enforced here. A topic is only recorded as denied when an
                    // AuthorisationException escapes; a plain false result, such as a validator
                    // refusal or an existing subscription, blocks nothing.
                    if (subscribeTopic(topic, true)) {
                        subscribedTopics.add(topic);
                    }
                } catch (AuthorisationException ex) {
                    // Permission denied
                    if (!isChildValidating) {
                        deniedTopics.add(topic);
                    }
                }
            }
        }
        return subscribedTopics;
    }

    /**
     * Subscribes this client to given Topic.
     *
     * @param topic
     *            Topic to subscribe to
     * @param authorise
     *            Indicates if authorisation should be enforced
     * @return <code>true</code> if the subscription was successful, <code>false</code> otherwise
     * @throws AuthorisationException
     */
    public boolean subscribeTopic(Topic topic, boolean authorise) throws AuthorisationException {
        // The name is the key of the subscriber map and of the multiplexer subscription.
        String topicName = topic.getName();
        try {
            // Locking the topic serialises this client's subscription changes for that topic; a
            // lock timeout gives up with a warning and false, without touching state.
            topic.lock();
        } catch (TimeoutException ex) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("CLIENTS_SUBSCRIBE_LOCK_TIMEOUT"), this, topic, ex);
            }
            return false;
        }
        try {
            // Check if Client is already subscribed
            Subscriber subscriber = getSubscriber(topicName);
            // An existing subscriber returns false so callers do not count the topic as newly
            // subscribed, but the publisher is still told of the subscription again.
            if (subscriber != null) {
                // Already subscribed, notify the publisher of the subscription again
                try {
                    subscriber.notifyPublisherOfSubscription();
                } catch (Exception ex) {
                    // If the repeated notification fails, the existing subscriber is closed and
                    // false returned.
                    subscriber.closeSubscriber(true);
                    if (LOG.isErrorEnabled()) {
                        LOG.error(
                            I18nUtils.getText("CLIENTS_CLIENT_RESUBSCRIBE_FAILED"),
                            this,
                            topic,
                            ex.getMessage());
                    }
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Exception stacktrace follows ..", ex);
                    }
                    return false;
                }
                return false;
            }
            // Check if the client is allowed to subscribe
            if (authorise) {
                // A validator refusal returns false without throwing, so subscribeTopics does not
                // block this topic's children.
                if (!theValidator.canSubscribe(topic)) {
                    return false;
                }
            }
            try {
                // Subscribe
                TopicImpl publisherTopic = (TopicImpl) topic;
                // Order matters: the subscriber is attached to the topic and stored in the map
                // before the multiplexer and publisher are told, so a message the publisher sends
                // in reaction already finds it through getSubscriber in sendTopicMessage.
                subscriber = theExternalDependencies.createSubscriber(this, publisherTopic);
                publisherTopic.addSubscriber(subscriber);
                theSubscribers.put(topicName, subscriber);
                theMultiplexerClientProxy.addSubscription(topicName);
                subscriber.notifyPublisherOfSubscription();
                // Subscribed ok
                return true;
            } catch (Exception ex) {
                // Failed to subscribe
                if (subscriber != null) {
                    // Any failure during creation or registration closes the new subscriber and
                    // reports false after logging.
                    subscriber.closeSubscriber(false);
                }
                if (LOG.isErrorEnabled()) {
                    LOG.error(I18nUtils.getText("CLIENTS_CLIENT_SUBSCRIBE_FAILED"), this, topic, ex.getMessage());
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Exception stacktrace follows ..", ex);
                    }
                }
                return false;
            }
        } finally {
            // The finally releases the lock on every path that reached the try, including the
            // early returns above.
            topic.unlock();
        }

    }

    /**
     * Unsubscribe from given Topic.
     *
     * @param topic
     *            Topic to unsubscribe from (or null)
     * @return <code>true</code> if the unsubscription was successful, <code>false</code> otherwise
     */
    @Override
    public boolean unsubscribe(Topic topic) {
        // A null topic is treated as not subscribed.
        if (topic == null) {
            return false;
        }
        String topicName = topic.getName();
        Subscriber subscriber = theSubscribers.get(topicName);
        if (subscriber != null) {
            // The subscriber is closed before it leaves the map; sendTopicMessage also refuses
            // closed subscribers, so no message is delivered between these steps.
            subscriber.closeSubscriber(true);
            theSubscribers.remove(topicName);
            if (thisRetainsTopicSelections) {
                try {
                    // Recording the unsubscription stops selectsTopic from matching this topic
                    // later.
                    getTopicSelections().addUnsubscription(TopicSelector.parse(topicName));
                } catch (Exception e) {
                    // This should never happen unless TopicSelector.parse() is broken
                    String errorMessage = "Unexpected TopicSelector parse error";
                    throw new DiffusionRuntimeException(errorMessage, e);
                }
            }
            // The multiplexer is always told here, unlike removeSubscription, which depends on the
            // topic's tidy flag.
            theMultiplexerClientProxy.removeSubscription(topicName);
            if (LOG.isDebugEnabled()) {
                LOG.debug("{} Unsubscribed from Topic '{}'.", this, topicName);
            }
            return true;
        } else {
            if (LOG.isTraceEnabled()) {
                LOG
                    .trace("'{}' unable to unsubscribe from Topic '{}' as not subscribed.", this, topicName);
            }
            return false;
        }
    }

    @Override
    public List<Topic> unsubscribe(TopicSet topicSet) {
        // Unparsable patterns are logged and skipped; any exception from parsing counts as invalid
        // here.
        List<Topic> topicsUnsubscribed = new ArrayList<>();
        if (topicSet != null) {
            // Process the TopicSelections
            LinkedHashSet<TopicSelector> selectors = new LinkedHashSet<>();
            for (String selectionPattern : topicSet) {
                try {
                    TopicSelector topicSelector = TopicSelector.parse(selectionPattern);
                    selectors.add(topicSelector);
                } catch (Exception ex) {
                    if (LOG.isWarnEnabled()) {
                        LOG.warn(I18nUtils.getText("CLIENTS_UNSUBSCRIBE_TOPIC_SELECTOR_INVALID"),
                                 this,
                                 selectionPattern);
                    }
                }
            }
            // Selections are updated before topics are resolved, so retained selections change
            // even when no matching topic is currently subscribed.
            if (thisRetainsTopicSelections) {
                // Remove the unsubscribes from the Topic Selections for this Client
                getTopicSelections().addUnsubscriptions(selectors);
            }
            // Unsubscribe from the selections
            TopicTree topicTree = theExternalDependencies.getTopicTree();
            // Resolved topics that are not subscribed make unsubscribe(Topic) return false and are
            // left out of the result.
            for (Topic topic : topicTree.getTopics(selectors)) {
                if (unsubscribe(topic)) {
                    topicsUnsubscribed.add(topic);
                }
            }
        }
        return topicsUnsubscribed;
    }

    /**
     * Removes a subscription.
     *
     * @param topicName
     *            The name of the topic to remove the subscription for
     */
    public void removeSubscription(String topicName) {
        // Unlike unsubscribe, this drops the map entry without closing the subscriber or touching
        // the retained selections.
        Subscriber subscriber = theSubscribers.remove(topicName);
        if (subscriber != null) {
            Topic topic = subscriber.getTopic();
            // Check if this Multiplexer Topic should be tidied
            if (topic.tidyOnUnsubscribe()) {
                theMultiplexerClientProxy.removeSubscription(topic.getName());
            }
        }
    }

    @Override
    public Subscription getSubscription(Topic topic) {
        if (topic != null) {
            // Returns the subscriber stored for the topic's name, or null when not subscribed.
            return theSubscribers.get(topic.getName());
        }
        return null;
    }

    @Override
    public long getStartTimeMillis() {
        return theStartTime;
    }

    @Override
    public String getUptime() {
        return Utils.formatElapsedTime(getUptimeMillis());
    }

    @Override
    public long getUptimeMillis() {
        // Measured against the wall clock, so a clock change shifts the result.
        return System.currentTimeMillis() - getStartTimeMillis();
    }

    @Override
    public void whoIsReponse(WhoIsDetails whoisDetails) {
        // Stored before the validator runs, so isResolved is already true and the details are
        // visible to the connection check.
        theWhoIsDetails = whoisDetails;
        // Client has been resolved
        if (theValidator.canConnect()) {
            if (ServerEventManager.hasClientListeners()) {
                ServerEventManager.notify(new ClientResolvedEvent(this));
            }
        } else {
            abort();
        }
    }

    @Override
    public boolean isResolved() {
        // Client is resolved when we have its WHOIS details
        return (theWhoIsDetails != null);
    }

    @Override
    public WhoIsDetails getWhoIsDetails() {
        // Null until the lookup started in postConnection has answered.
        return theWhoIsDetails;
    }

    @Override
    public GeoIPData getGeoIPData() {
        return theGeoIPData;
    }

    public void setGeoIPData(GeoIPData locationDetails) {
        theGeoIPData = locationDetails;
    }

    @Override
    public boolean abort() {
        // Returns false without sending once the client is closing down; the state itself is not
        // changed here.
        if (theState.isCloseDown()) {
            return false;
        }
        return sendMessage(new AbortNotificationMessage(), MessagePriority.HIGH);
    }

    @Override
    public boolean close() {
        // Closing without a cause means the keep-alive path is only taken when this reason is
        // recoverable.
        return close(ClientCloseReason.CLOSED_BY_PUBLISHER, null);
    }

    /**
     * Closes the client.
     *
     * @param reason
     *            The reason for closing this client
     * @param cause
     *            The underlying cause of closing this client (can be null)
     * @return <code>true</code> if the client was closed, <code>false</code> otherwise
     */
    @Override
    public boolean close(ClientCloseReason reason, Throwable cause) {
        // The unsynchronized read of the volatile state is a fast exit; the state is checked again
        // under the lock because forceClose and acceptConnection synchronize on the same object.
        if (theState.isCloseDown()) {
            // Client already closed or closing
            return false;
        }
        synchronized (this) {
            if (theState.isCloseDown()) {
                // Client already closed or closing
                return false;
            }
            // Clears any outstanding system ping so that, after keep-alive or reconnect, an old
            // unanswered ping does not make systemPing report the client as unresponsive.
            theSystemPingTime = 0;
            theCloseReason = reason;
            // The client is kept open for a recoverable reason or when the cause chain holds an
            // IOException. For example, a non-recoverable reason with an IOException cause and a
            // keep-alive of 30000 ms moves the client to DISCONNECTED, and this method returns
            // false.
            boolean keepClientOpen = reason.isRecoverable();
            if (!keepClientOpen) {
                keepClientOpen = Exceptions.containsInstanceOf(cause, IOException.class);
            }
            if (keepClientOpen && keepAlive()) {
                // False here means the client object survives, with its channel closed, until it
                // reconnects or the scheduled forceClose runs.
                return false; // client is kept alive
            }
            // Logging also stops statistics, so they end before teardown.
            logClosing(reason, cause);
            forceClose(true);
            return true;
        }
    }

    /**
     * Chooses the log level by client kind: publisher-category clients log at info and others at
     * debug, a MessageChannelException may write its own entry, EOF adds a suffix, and any other
     * cause logs a warning with the throwable.
     */
    private void logClosing(ClientCloseReason reason, Throwable cause) {
        // No longer maintain statistics
        stopStatistics();
        // Format initial close message
        String logMessage = I18nUtils.getText("CLIENTS_CLIENT_CLOSING");
        // Fills the localized template with the client ID using slf4j's formatter, without going
        // through a logger.
        FormattingTuple logEntry = MessageFormatter.format(logMessage, getClientID());
        logMessage = logEntry.getMessage();
        // Obtain details of connection type
        ConnectionType connectionType = getConnectionType();
        boolean isPublisherClient = false;
        if (connectionType != null && connectionType.isCategory(ConnectionCategory.PUBLISHER)) {
            isPublisherClient = true;
        }
        // Log shutdown information (if necessary)
        if (cause != null) {
            if (cause instanceof MessageChannelException) {
                // Allow the message channel exception to provide the log entry
                if (!((MessageChannelException) cause).log(logMessage)) {
                    // Exception did not log, fallback to regular behaviour
                    if (isPublisherClient) {
                        if (LOG.isInfoEnabled()) {
                            LOG.info(logMessage);
                        }
                    } else {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug(logMessage);
                        }
                    }
                }
            } else if (Exceptions.isEOF(cause)) {
                // EOF, could be client going offline
                logMessage = logMessage + " - EOF";
                if (isPublisherClient) {
                    if (LOG.isInfoEnabled()) {
                        LOG.info(logMessage);
                    }
                } else {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(logMessage);
                    }
                }
            } else {
                // Unexpected failure
                if (LOG.isWarnEnabled()) {
                    LOG.warn(
                        I18nUtils.getText("CLIENTS_CLIENT_CLOSING_WITH_CAUSE"),
                        logMessage,
                        cause.getLocalizedMessage(),
                        cause);
                }
            }
        } else {
            if (isPublisherClient) {
                if (LOG.isInfoEnabled()) {
                    LOG.info(logMessage);
                }
            } else {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(logMessage);
                }
            }
        }
    }

    /**
     * Sets client queue up to survive transient disconnection.
     *
     * @return <code>true</code> if the client is being kept alive, <code>false</code> otherwise
     */
    private boolean keepAlive() {
        // A keep-alive time of zero or below disables survival, and close proceeds to a full
        // close.
        final long keepAliveTime = theConnectorConfig.getReconnect().getKeepAlive();
        if (keepAliveTime <= 0L) {
            return false;
        }
        // Sort out messages
        theMultiplexerClientProxy.keepAlive();
        // Close message channel
        closeMessageChannel();
        // Set state to disconnected
        setState(ClientState.DISCONNECTED);
        try {
            // An already scheduled close is kept, so repeated disconnections during one keep-alive
            // period do not push the deadline back.
            if (theFutureClose == null) {
                theFutureClose = ThreadService.schedule(new RunnableTask() {
                    @Override
                    public void run() {
                        // False is passed because this runs inside the scheduled task that
                        // forceClose cancels, and the task must not interrupt its own thread.
                        forceClose(false);
                    }
                }, keepAliveTime, TimeUnit.MILLISECONDS);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("{}: {} keeping alive for {} ms.", this, theCloseReason, keepAliveTime);
                }
            }
            return true;
        } catch (Exception ex) {
            if (LOG.isErrorEnabled()) {
                LOG.error(
                    I18nUtils.getText("CLIENTS_UNABLE_TO_SCHEDULE_FUTURE_CLOSE_OF_CLIENT"),
                    this,
                    ex);
            }
            // A scheduling failure returns false, so close goes on to log and force the close even
            // though the channel is already closed.
            return false;
        }
    }

    /**
     * Forcibly closes the client.
     *
     * @param cleanupMessages
     *            Passed on when cancelling any scheduled close, indicating whether it may be interrupted
     */
    private synchronized void forceClose(boolean cleanupMessages) {
        // Check if already stopped or closing
        if (theState.isCloseDown()) {
            // Makes forceClose idempotent between close and the scheduled keep-alive task.
            return;
        }
        // Indicate that client is closing
        setState(ClientState.CLOSING);
        // Cancel the close future
        ScheduledFuture<?> closeFuture = theFutureClose;
        if (closeFuture != null) {
            // Cancels a pending keep-alive close so it cannot run again after this teardown.
            closeFuture.cancel(cleanupMessages);
            theFutureClose = null;
        }
        // Shutdown message channel (client has to go!)
        closeMessageChannel();
        // Close Multiplexer Client
        theMultiplexerClientProxy.close();
        // Unsubscribe from Topics
        for (Subscriber subscriber : theSubscribers.values()) {
            if (subscriber != null) {
                subscriber.closeSubscriber(true);
            }
        }
        // Inform client manager of disconnection
        theExternalDependencies.notifyClientClosed(this);
        // Clear up local references
        theSubscribers.clear();
        // Indicate that client is now closed
        setState(ClientState.CLOSED);
        if (LOG.isDebugEnabled()) {
            LOG.debug("{} closed: {}.", this, theCloseReason);
        }
    }

    /**
     * Closes the client's message channel.
     */
    private void closeMessageChannel() {
        // Clears the field after closing so later calls see no channel; the listener is removed
        // first so the channel's closure does not come back to this client through
        // messageChannelClosed.
        MessageChannel messageChannel = getMessageChannel();
        if (messageChannel != null) {
            messageChannel.removeListener(this);
            messageChannel.close(MessageChannelClosedReason.LOCAL_CLOSE_REQUESTED, null);
            theMessageChannel = null;
        }
    }

    @Override
    public void removeFromClientGroups() {
        ClientGroups.removeClientFromGroups(this);
    }

    /**
     * Gets the reason for closing the client.
     *
     * @return The reason for closing the client
     */
    @Override
    public ClientCloseReason getCloseReason() {
        return theCloseReason;
    }

    @Override
    public boolean acknowledge(TopicMessage message) throws APIException {
        // A null message, or one with no pending ack ID, returns false. The ID is set in
        // handleTopicMessage for non-auto-acknowledging subscribers and cleared after a successful
        // send, so a second call for the same message returns false.
        if (message != null) {
            TopicMessageImpl messageImpl = (TopicMessageImpl) message;
            String ackId = messageImpl.getPendingAckId();
            if (ackId != null) {
                if (sendMessage(new AckMessage(ackId), MessagePriority.NORMAL)) {
                    messageImpl.setPendingAckId(null);
                    return true;
                } else {
                    // A failed send leaves the pending ID in place and is reported as an exception
                    // rather than false.
                    throw new APIException("Unable to acknowledge message - Client closed");
                }
            }
        }
        // No acknowledgment was pending
        return false;
    }

    /**
     * Sends given message to this client.
     *
     * @param message
     *            Message to send to client
     * @param priority
     *            The priority for sending this message
     * @return true if successful, false otherwise
     */
    public boolean sendMessage(Message message, MessagePriority priority) {
        // The assertion is evaluated only when the JVM runs with assertions enabled.
        assert theState.isAvailable();
        try {
            if (message.isTopicMessage()) {
                TopicMessageImpl topicMessage = (TopicMessageImpl) message;
                // Perform outbound processing of Topic message
                TopicImpl topic = (TopicImpl) Publishers.getTopicTree().getTopic(topicMessage.getTopicName());
                if (topic != null) {
                    topic.logOutboundMessage(topicMessage, 1);
                }
                // Check the Topic message requires fragmentation
                if (topicMessage.requiresFragmentation()) {
                    // A message that reports fragments is handed off and success is returned at
                    // once; one that needs fragmentation but yields none falls through to the
                    // normal send.
                    if (topicMessage.fragment() > 0) {
                        // Message sent asynchronously from a thread
                        theExternalDependencies.fragmentedMessageSend((TopicMessageImpl) message, priority, this);
                        // Return TRUE to indicate send successful
                        return true;
                    }
                }
            }
            // Every other message goes to the multiplexer proxy, whose result is returned as it
            // stands.
            return theMultiplexerClientProxy.sendMessage(message, priority);
        } catch (MessageException e) {
            LOG.error("Fragmentation failed: {}", e);
            return false;
        }
    }

    @Override
    public void messageSendComplete(MessageChannel channel, MessageChannelSendResult result) {
        if (isStatisticsEnabled()) {
            theStatistics.messageSent(result);
        }
        if (result.hasFailed()) {
            ClientCloseReason closeReason = CommsUtils.convertChannelClosedReason(result.getCloseReason());
            close(closeReason, result.getFailureCause());
        } else if (!result.isPartial()) {
            increaseSentMessagesCount(result.getNumberOfMessagesSent());
            if (result.closeRequested()) {
                close(CommsUtils.convertChannelClosedReason(result.getCloseReason()), result.getFailureCause());
            }
        }
    }

    /**
     * Also feeds getLastInteraction through the last-sent time.
     */
    private void increaseSentMessagesCount(int by) {
        theNumberOfMessagesSent = theNumberOfMessagesSent + by;
        theLastMessageSentTime = System.currentTimeMillis();
    }

    @Override
    public int getCurrentQueueSize() {
        return theMultiplexerClientProxy.getCurrentQueueSize();
    }

    @Override
    public int getLargestQueueSize() {
        return theMultiplexerClientProxy.getLargestQueueSize();
    }

    @Override
    public void setMaximumQueueSize(int maximumQueueSize) {
        theMultiplexerClientProxy.setMaximumQueueSize(maximumQueueSize);
    }

    @Override
    public int getMaximumQueueSize() {
        return theMultiplexerClientProxy.getMaximumQueueSize();
    }

    @Override
    public int getLowerQueueNotificationThreshold() {
        return theMultiplexerClientProxy.getLowerThreshold();
    }

    @Override
    public int getUpperQueueNotificationThreshold() {
        return theMultiplexerClientProxy.getUpperThreshold();
    }

    @Override
    public void setQueueNotificationThresholds(int lowerThreshold, int upperThreshold) throws MessageException {
        try {
            // Any throwable from the proxy, including unchecked ones, is rethrown as a
            // MessageException with the original as cause.
            theMultiplexerClientProxy.setThresholds(lowerThreshold, upperThreshold);
        } catch (Throwable t) {
            throw new MessageException("Unable to set thresholds", t);
        }
    }

    @Override
    public long getConflationCount(boolean reset) {
        return theMultiplexerClientProxy.getConflationCount(reset);
    }

    @Override
    public boolean isConflating() {
        return theMultiplexerClientProxy.isConflating();
    }

    @Override
    public void setConflation(boolean conflate) {
        theMultiplexerClientProxy.setConflation(conflate);
    }

    @Override
    public boolean isSubscribed(Topic topic) {
        // Dereferences the topic, so a null topic throws a NullPointerException.
        return (getSubscriber(topic.getName()) != null);
    }

    @Override
    public boolean selectsTopic(Topic topic) {
        // With retention disabled, only topics already subscribed count as selected, so
        // subscribeTopics without alwaysSend never adds new topics.
        if (thisRetainsTopicSelections) {
            // Test against topic selections
            return getTopicSelections().selects(topic);
        }
        // Topic selection is subscriptions - if subscribed then must match
        return isSubscribed(topic);
    }

    @Override
    public boolean send(TopicMessage message) throws APIException {
        return send(message, MessagePriority.NORMAL);
    }

    @Override
    public boolean send(TopicMessage message, MessagePriority priority)
        throws APIException {
        // A closing client reports false without registering any ack.
        if (theState.isCloseDown()) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("Message not sent, client is in close down state: {}.", message.toString());
            }
            return false;
        } else if (message.isAckRequired()) {
            // An ack needs a subscriber for the message's topic, since the publisher and its
            // default timeout come from it.
            Subscriber subscriber = getSubscriber(message.getTopicName());
            if (subscriber == null) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Message not sent, subscriber is null: {}", message.toString());
                }
                return false;
            }
            // Register this message as requiring acknowledgement
            Publisher publisher = (Publisher) subscriber.getPublisher();
            // A message timeout of zero or below falls back to the publisher's: for example 0 with
            // a publisher timeout of 5000 gives 5000.
            long timeout = message.getAckTimeout();
            if (timeout <= 0) {
                // Use Publisher ack timeout
                timeout = publisher.getAckTimeout();
            }
            // The ack is registered before the send, so it already exists whatever
            // sendTopicMessage then returns.
            ClientAckManager.INSTANCE.createAck(message, publisher, timeout);
        }
        return sendTopicMessage(message, priority);
    }

    @Override
    public boolean sendFetchReply(TopicMessage message, List<String> propertyKeys) throws APIException {
        return sendFetchReply(message, MessagePriority.NORMAL, propertyKeys);
    }

    @Override
    public boolean sendFetchReply(TopicMessage message, MessagePriority priority, List<String> propertyKeys)
        throws APIException {
        // Fetch replies do not need a subscription; a null message returns false and an
        // ack-required one is refused with an exception.
        if (message == null) {
            return false;
        }
        if (message.isAckRequired()) {
            throw new APIException("ACK not Supported");
        }
        // Convert message to fetch reply message
        FetchReplyMessage replyMessage = null;
        try {
            // A conversion failure is logged and reported as false rather than thrown.
            replyMessage = new FetchReplyMessage(message, propertyKeys);
        } catch (Exception ex) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("CLIENTS_UNABLE_TO_SEND_FETCH_REPLY"),
                        this,
                        message.getTopicName(),
                        ex);
            }
            return false;
        }
        return sendMessage(replyMessage, priority);
    }

    /**
     * Sends a topic message if the client has an open subscriber for its topic or it is a fetch reply.
     *
     * @param message
     *            The message to send
     * @param priority
     *            The priority for sending this message
     * @return true if the message was sent, false otherwise
     * @throws APIException
     */
    public boolean sendTopicMessage(TopicMessage message, MessagePriority priority)
        throws APIException {
        // Send the message if there is a Subscriber or the message is a fetch reply
        Subscriber subscriber = getSubscriber(message.getTopicName());
        // Fetch replies bypass the subscriber check; every other message needs a subscriber that
        // is still open.
        if (message.isFetchReply() || (subscriber != null && !subscriber.isClosed())) {
            if (sendMessage((MessageImpl) message, priority)) {
                // Sent ok
                return true;
            }
        } else {
            if (LOG.isTraceEnabled()) {
                LOG.trace("Message not sent, subscriber is null or closed: {}.", message.toString());
            }
        }
        return false;
    }

    @Override
    public ClientThrottler throttle(ClientThrottlerType throttlerType, int targetQueueSize) {
        ClientThrottler throttler = theMultiplexerClientProxy.throttle(throttlerType, targetQueueSize);
        return throttler;
    }

    @Override
    public ClientThrottler getThrottler() {
        return theMultiplexerClientProxy.getThrottler();
    }

    @Override
    public boolean isThrottled() {
        return theMultiplexerClientProxy.isThrottled();
    }

    @Override
    public boolean removeThrottler() {
        return theMultiplexerClientProxy.removeThrottler();
    }

    @Override
    public int getNumberOfMessagesSent() {
        return theNumberOfMessagesSent;
    }

    @Override
    public long getLastMessageSentTimeMillis() {
        return theLastMessageSentTime;
    }

    @Override
    public int getNumberOfMessagesReceived() {
        return theNumberOfMessagesReceived;
    }

    @Override
    public long getLastMessageReceivedTimeMillis() {
        return theLastMessageReceivedTime;
    }

    /**
     * Returns false for this class.
     */
    public boolean isHTTPClient() {
        return false;
    }

    public ClientState getState() {
        return theState;
    }

    /**
     * Checks the connection and pings the client if the message channel reports it inactive.
     */
    public void checkConnection() {
        // A ping is considered only when a channel exists and reports that it has been inactive.
        MessageChannel messageChannel = getMessageChannel();
        if (messageChannel != null && !messageChannel.checkConnection()) {
            // Inactive, OK to ping
            systemPing();
        }
    }

    private void systemPing() {
        // A non-zero value means the previous system ping was never answered, which closes the
        // client as unresponsive on the next inactive check.
        long systemPingTime = theSystemPingTime;
        if (systemPingTime > 0) {
            // outstanding ping!  Close.
            close(ClientCloseReason.CLIENT_UNRESPONSIVE, null);
        } else {
            // Send a system only ping
            long diffTime = System.currentTimeMillis() - theLastMessageReceivedTime + 100;
            if (diffTime > theConnectorConfig.getSystemPingFrequency()) {
                // Deliver a ping message to the client
                try {
                    ClientPingMessageImpl ping = new ClientPingMessageImpl();
                    // The creation time is stored before sending, so the reply can be matched in
                    // handleMessage, which then resets this value to 0.
                    theSystemPingTime = ping.getCreationTime();
                    sendMessage(ping, MessagePriority.HIGH);
                } catch (Throwable t) {
                    close(ClientCloseReason.INTERNAL_ERROR, t);
                }
            }
        }
    }

    /**
     * Synchronized on this client, like close, so acceptance and closing cannot interleave. The
     * old connection info is kept only to carry initial topics forward on reconnect.
     */
    public synchronized boolean acceptConnection(ClientConnectionInfo connectionInfo, MessageChannel messageChannel,
                                                boolean reconnect, InboundHandshake handshake)
        throws ConnectionException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Accepting Client {}: {}", (reconnect ? "reconnection" : "connection"), connectionInfo);
        }
        try {
            validateConnectionDetails(connectionInfo, messageChannel, reconnect);
            verifyConnectionPermittedByLicense(connectionInfo);
            ClientConnectionInfo old = theConnectionInfo;
            theConnectionInfo = connectionInfo;
            theMessageChannel = messageChannel;
            // Registered before authorisation, so the channel can deliver callbacks while the rest
            // of acceptance is still running.
            theMessageChannel.addListener(this);
            if (reconnect) {
                // validateConnectionDetails has already required a pending keep-alive close for a
                // reconnect, so cancelling it here is what makes the client survive; the old close
                // reason is cleared.
                theFutureClose.cancel(false);
                theFutureClose = null;
                theCloseReason = null;
                // carry forward subscriptions
                theConnectionInfo.setInitialTopics(old.getInitialTopics());
            } else {
                // Generate the client ID for a new connection
                String clientID = ClientIDGenerator.generateClientID(connectionInfo.getRemoteAddress());
                theConnectionInfo.setClientID(clientID);
            }
            // Determine if client can connect
            authoriseConnection();
            if (LOG.isDebugEnabled()) {
                LOG.debug("Accepted: {}.", connectionInfo);
            }
            // Connection is OK
            boolean startOK = false;
            // Start Client
            if (start(reconnect)) {
                startOK = true;
                theMultiplexerClientProxy.register();
                // The maximum message size is set before the handshake is sent, because it depends
                // on the channel stored above.
                theMultiplexerClientProxy.setMaximumMessageSize(getMaxMessageSize());
                theMultiplexerClientProxy.sendHandshake(handshake, reconnect);
                postConnection();
                // Subscribe to initial topics (if any)
                if (!reconnect) {
                    subscribeInitialTopics();
                } else {
                    setupQueueOnReconnect();
                }
            }
            // The proxy is given the channel last, whether or not start succeeded.
            theMultiplexerClientProxy.setMessageChannel(messageChannel);
            if (LOG.isDebugEnabled()) {
                if (reconnect) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("{} reconnected.", this);
                    }
                } else {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("{} connected.", this);
                    }
                }
            }
            // Return whether client was started successfully
            return startOK;
        } catch (ConnectionException cex) {
            // This fixed default byte is used when the exception carries no response code of its
            // own.
            byte connectionResponse = (byte) 127;
            if (cex.hasConnectionResponse()) {
                connectionResponse = cex.getConnectionResponse();
            }
            // Send failed response
            handshake.writeConnectFailedResponse(connectionResponse);
            if (LOG.isDebugEnabled()) {
                LOG.debug("Connection request rejected with response {}.", connectionResponse);
            }
            // Close client
            close(ClientCloseReason.CONNECTION_LOST, cex);
            throw cex;
        }
    }

    /**
     * The loop starts at the last index and counts down, so for [m1, m2, m3] it requeues m3, then
     * m2, then m1; an empty list skips the loop and only the queue contraction runs.
     */
    private void setupQueueOnReconnect() {
        // This client has ack requests pending that should be requeued up..
        List<TopicMessage> pendingMessages = ClientAckManager.INSTANCE.getSentMessagesForClient(getClientID());
        // Requeue the messages - playing them in reverse to maintain correct order
        for (int i = pendingMessages.size(); --i >= 0;) {
            Message message = pendingMessages.get(i);
            if (LOG.isTraceEnabled()) {
                LOG.trace("Requeueing {}.", message);
            }
            theMultiplexerClientProxy.requeueMessage(message);
        }
        theMultiplexerClientProxy.contractQueue();
    }

    /**
     * @return The output buffer size less the message channel's packet overhead
     */
    private int getMaxMessageSize() {
        // Requires the channel to be set: for example an output buffer of 4096 and a packet
        // overhead of 10 give 4086.
        return theConnectorConfig.getSocketConditioning().getOutputBufferSize()
            - theMessageChannel.getPacketOverhead();
    }

    /**
     * Checks that the connection details are consistent with the state of this client.
     */
    private void validateConnectionDetails(ClientConnectionInfo connectionInfo, MessageChannel messageChannel,
                                           boolean reconnect)
        throws ConnectionException {
        // A client may keep its current channel but never swap to a different one.
        if (theMessageChannel != null && theMessageChannel != messageChannel) {
            throw new ConnectionException("Cannot accept new message channel when client already has one. "
                + "New channel: " + messageChannel + " old channel:" + theMessageChannel);
        }
        if (reconnect && theState != ClientState.DISCONNECTED) {
            throw new ConnectionException("Reconnection request, but client is not disconnected");
        }
        // The null check must come before the equality test below, which would otherwise throw on
        // a missing ID.
        if (reconnect && connectionInfo.getClientId() == null) {
            throw new ConnectionException("No client id suppled for client in disconnected state");
        }
        // For example, a reconnect carrying ID "abc" to a client whose ID is "abd" is rejected.
        if (reconnect && !connectionInfo.getClientId().equals(getClientID())) {
            throw new ConnectionException(
                "Reconnecting client should have same client id. Expected:" + getClientID()
                    + " but got:" + connectionInfo.getClientId());
        }
        // A new connection that supplies an ID is only logged; the ID is replaced by a generated
        // one in acceptConnection.
        if (!reconnect && connectionInfo.getClientId() != null && LOG.isDebugEnabled()) {
            LOG.debug("Client id '{}' supplied for client '{}' which is not in disconnected state",
                connectionInfo.getClientId(), connectionInfo);
        }
        // The pending close exists only while the client is being kept alive, and acceptConnection
        // cancels it on reconnect.
        if (reconnect && theFutureClose == null) {
            throw new ConnectionException("Disconnected state but client already closed, report issue");
        }
        if (reconnect && theConnectionInfo == null) {
            throw new ConnectionException("Reconnecting but client has no old connection info, report issue");
        }
    }

    /**
     * Rejection uses a fixed response byte that acceptConnection writes back in the failed
     * handshake.
     */
    private void authoriseConnection() throws ConnectionException {
        if (!theExternalDependencies.canConnect(this)) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("Connection of {} rejected by authorisation handler.", this);
            }
            throw new ConnectionException((byte) 111, "Connection not authorised by server");
        }
        // Without this reset, a last-received time of 0 would make systemPing's gap roughly the
        // current time plus 100 ms, forcing a ping on the first inactive check.
        theLastMessageReceivedTime = System.currentTimeMillis();
    }

    /**
     * The user limit is checked first, then product checks by connection category; every rejection
     * uses the same response byte and message.
     */
    private void verifyConnectionPermittedByLicense(ClientConnectionInfo connectionInfo) throws ConnectionException {
        if (!theExternalDependencies.validateLicencedUserLimit()) {
            if (LOG.isErrorEnabled()) {
                LOG.error(I18nUtils.getText("CLIENTS_LICENCE_LIMIT_EXCEEDED"));
            }
            throw new ConnectionException((byte) 111, "Connection not authorised by server");
        }
        // Check the connection limits for the given type of client
        if (getConnectionType(connectionInfo).isCategory(ConnectionCategory.PUBLISHER) && theExternalDependencies.hasProductLicenceExpired("Distribution")) {
            if (LOG.isErrorEnabled()) {
                LOG.error(I18nUtils.getText("CLIENTS_LICENCE_NOT_DISTRIBUTED"));
            }
            throw new ConnectionException((byte) 111, "Connection not authorised by server");
        }
        if (getConnectionType(connectionInfo).isCategory(ConnectionCategory.MOBILE) && Licensor.hasProductExpired("Mobile")) {
            if (LOG.isErrorEnabled()) {
                LOG.error(I18nUtils.getText("CLIENTS_LICENCE_NOT_MOBILE"));
            }
            throw new ConnectionException((byte) 111, "Connection not authorised by server");
        }
    }

    private boolean start(boolean reconnect) {
        // The state is checked after the notification, so a close that happens during it stops the
        // start.
        theExternalDependencies.notifyClientConnected(this);
        if (theState.isCloseDown()) {
            return false;
        }
        // The state after connecting comes from the connection info rather than a fixed value.
        setState(theConnectionInfo.getInitialState());
        return true;
    }

    /**
     * The WHOIS lookup answers later through whoIsReponse, which can still abort the client.
     */
    private void postConnection() {
        // Notification of client connection (if enabled in server)
        if (ServerEventManager.hasClientListeners()) {
            ServerEventManager.notify(new ClientConnectedEvent(this));
        }
        // Perform WHOIS on client if WHOIS is running
        if (WhoIs.isRunning()) {
            WhoIs.requestLookup(getRemoteAddress(), this);
        }
    }

    // MessageChannelListener

    /**
     * @see com.dortaria.diffusion.io.message.MessageChannelListener#messageChannelStateChanged(com.dortaria.diffusion.io.message.MessageChannelState)
     */
    @Override
    public void messageChannelStateChanged(MessageChannelState state) {
        // Only IDLE and BUSY are mapped; every other channel state leaves the client state
        // unchanged.
        if (state == MessageChannelState.IDLE) {
            setState(ClientState.IDLE);
        } else if (state == MessageChannelState.BUSY) {
            setState(ClientState.PROCESSING);
        }
    }

    @Override
    public void messageReceived(MessageChannel channel, ChannelMessage message) throws MessageChannelException {
        // Any exception while handling, including an unrecognised message, is rethrown with a
        // protocol-error close reason for the channel.
        try {
            handleMessage((MessageImpl) message);
        } catch (Exception ex) {
            throw new MessageChannelException(
                "Unable to process Message", ex, MessageChannelClosedReason.PROTOCOL_ERROR);
        }
    }

    /**
     * Handles a message received from the client.
     *
     * @param message
     *            Message received from the client
     * @throws DiffusionException
     */
    private void handleMessage(MessageImpl message) throws DiffusionException {
        // Update statistics
        theNumberOfMessagesReceived++;
        // Updated for every inbound message, whatever its type, which is what systemPing measures
        // silence against.
        theLastMessageReceivedTime = System.currentTimeMillis();
        if (isStatisticsEnabled()) {
            theStatistics.messageReceived(message);
        }
        // Message specific update
        if (message.isTopicMessage()) {
            handleTopicMessage((TopicMessageImpl) message);
        } else if (message.isAckMessage()) {
            // Message has been acknowledged
            ClientAckManager.INSTANCE.receiveAck(message.getAckId(), this);
        } else if (message.isServerPingMessage()) {
            // The server ping's creation time is handed to the proxy unchanged.
            theMultiplexerClientProxy.serverPingResponse(((ServerPingMessage) message).getCreationTime());
        } else if (message.isClientPingMessage()) {
            ClientPingMessage pingResponse = (ClientPingMessage) message;
            // Only the reply whose creation time matches the outstanding system ping clears it;
            // other ping replies, such as those from ping(), go to client listeners, and are
            // dropped when no listener exists.
            if (theSystemPingTime != 0 && pingResponse.getCreationTime() == theSystemPingTime) {
                theSystemPingTime = 0; // System ping answered
            } else if (ServerEventManager.hasClientListeners()) {
                ServerEventManager.notify(new ClientPingEvent(this, pingResponse));
            }
        } else if (message.isTopicControlMessage()) {
            // A topic control message either subscribes with alwaysSend set or unsubscribes; there
            // is no third case.
            TopicControlMessage topicControl = (TopicControlMessage) message;
            // Topic Subscriptions by Client
            if (topicControl.isTopicAdd()) {
                // Subscribe to the given Topics
                subscribe(topicControl.getTopicSet(), true);
            } else {
                // Unsubscribe from the given Topics
                unsubscribe(topicControl.getTopicSet());
            }
        } else if (message.isFetchRequest()) {
            FetchMessage fetchMessage = (FetchMessage) message;
            // The fetch message's headers become the property keys passed to each fetch.
            fetch(fetchMessage.getTopicSet(), fetchMessage.getHeaders());
        } else if (message.isCredentialsMessage()) {
            CredentialsMessage credentialsMessage = (CredentialsMessage) message;
            Credentials credentials = credentialsMessage.getCredentials();
            // Accepted credentials go to the client manager; rejected ones are echoed back in a
            // rejection message.
            if (AuthorisationManager.credentialsSupplied(this, credentials)) {
                ClientManagerInstance.INSTANCE.clientCredentials(this, credentials);
            } else {
                // Credentials rejected
                sendMessage(new CredentialsRejectedMessage(credentials), MessagePriority.NORMAL);
            }
        } else if (message.isCloseRequest()) {
            // Disconnecting, requests to close
            close(ClientCloseReason.CLOSED_BY_CLIENT, null);
        } else {
            // Unrecognised message
            throw new DiffusionException("Unrecognised message " + message);
        }
    }

    /**
     * Handles received topic message.
     *
     * @param incoming
     *            Topic message received from client
     * @throws APIException
     */
    private void handleTopicMessage(TopicMessageImpl incoming) throws APIException {
        TopicMessageImpl topicMessage = incoming;
        // Topic Data Received
        String topicName = topicMessage.getTopicName();
        if (FragmentedMessageHelper.isFragmentedType(topicMessage.getMessageType())) {
            // Fragments are collected under a key prefixed with this client's ID; null means more
            // fragments are still expected, so nothing is processed until the last one arrives.
            TopicMessage fullMessage = theFragmentedMessageHelper.addFragment(topicMessage, getClientID() + "-");
            if (fullMessage == null) {
                return;
            }
            topicMessage = (TopicMessageImpl) fullMessage;
        }
        // Check if the client is subscribed to the Topic of the message
        Subscriber subscriber = getSubscriber(topicName);
        // The topic name was taken from the incoming fragment, before reassembly, and a message
        // for an unsubscribed topic goes to listeners or, when none exist, only to a warning.
        if (subscriber == null) {
            if (ServerEventManager.hasClientListeners()) {
                ServerEventManager.notify(new ClientSendInvalidEvent(this, topicMessage));
            } else {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("CLIENTS_MESSAGE_RECEIVED_FOR_UNSUBSCRIBED_TOPIC"), this, topicName);
                }
            }
            return;
        }
        if (topicMessage.isCommand()) {
            TopicImpl topic = (TopicImpl) subscriber.getTopic();
            // A command is passed on only when the topic holds command data; otherwise it is
            // logged and dropped.
            if (topic.hasCommandData()) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("{}: Command Message from Client: {}.", this, topicMessage.toString(thisIsLoggingMessageData));
                }
                // Log message
                topic.logInboundMessage(topicMessage);
                PublisherManager.logInboundMessage(topic.getPublisher(), topicMessage, subscriber.getClient());
                // OK to send
                ((CommandTopicDataImpl) topic.getData()).receivedMessageFromClient((CommandMessage) topicMessage, this);
            } else {
                // Type mismatch, Topic doesn't support commands
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("CLIENTS_COMMAND_RECEIVED_FOR_NON_COMMAND_TOPIC"), this, topic, topicMessage);
                }
            }
        } else {
            // Client has sent a Topic message
            if (topicMessage.isAckRequired()) {
                // Add Acknowledgement to Topic message
                String ackId = topicMessage.getAckId();
                // The ack ID is read from the received message and the pending ID is set on a
                // duplicate, so the received message itself is left unchanged.
                topicMessage = (TopicMessageImpl) topicMessage.duplicate();
                if (subscriber.isAutoAcknowledging()) {
                    // Instant acknowledgement
                    sendMessage(new AckMessage(ackId), MessagePriority.NORMAL);
                } else {
                    // Store acknowledgment for later processing via acknowledge() call
                    topicMessage.setPendingAckId(ackId);
                }
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug("{}: Message from Client: {}.", this, topicMessage.toString(thisIsLoggingMessageData));
            }
            // Send the message
            subscriber.sendMessageToPublisher(topicMessage);
        }
    }

    @Override
    public void messageChannelClosed(MessageChannel channel, MessageChannelClosedReason reason, Throwable cause) {
        // Allow for the case where this thread may be the multiplexer client thread,
        // and has just closed as the client is churning messages to the channel.
        Multiplexer multiplexer = getMultiplexerClient().getMultiplexer();
        // The check compares thread names: when the current thread's name contains the
        // multiplexer's name, the close is not started from here.
        if (multiplexer != null && Thread.currentThread().getName().contains(multiplexer.getName())) {
            return;
        }
        // Client has disconnected or failed unexpectedly
        close(CommsUtils.convertChannelClosedReason(reason), cause);
    }

    @Override
    public long getLastInteraction() {
        // Whichever of the last received and last sent times is later.
        return Math.max(theLastMessageReceivedTime, theLastMessageSentTime);
    }

    @Override
    public void addQueueMessageFilter(String regex, MessageFilter messageFilter) throws TopicInvalidException {
        theMultiplexerClientProxy.addQueueMessageFilter(regex, messageFilter);
    }

    @Override
    public boolean removeQueueMessageFilter(MessageFilter messageFilter) {
        return theMultiplexerClientProxy.removeQueueMessageFilter(messageFilter);
    }

    /**
     * Stops this client from retaining its topic selections.
     */
    public void disableTopicSelections() {
        // Once disabled, selections are neither recorded nor consulted, and selectsTopic falls
        // back to current subscriptions; no method in this class enables them again.
        thisRetainsTopicSelections = false;
    }

    /**
     * @return The multiplexer client of this client
     */
    public MultiplexerClient getMultiplexerClient() {
        return theMultiplexerClientProxy.getMultiplexerClient();
    }

    /**
     * @param state
     *            The new state of this client
     */
    private void setState(ClientState state) {
        // Writes and logs only on a real change, so repeated IDLE or BUSY notifications leave no
        // trace.
        if (theState != state) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("{}: State changed from {} to {}.", getClientID(), theState, state);
            }
            theState = state;
        }
    }

    @Override
    public int getOutputBufferSizeConfig() {
        return theConnectorConfig.getSocketConditioning().getOutputBufferSize();
    }

    @Override
    public int getReconnectMaximumQueueDepth() {
        // Read from the connector's reconnect settings, the same section that holds the keep-alive
        // time.
        return theConnectorConfig.getReconnect().getMaximumQueueDepth();
    }

    /**
     * Look at policy (to see if client is allowed).
     *
     * @see com.dortaria.diffusion.api.publisher.Client#canSubscribe(com.dortaria.diffusion.api.config.SubscriptionValidationPolicyConfig,
     * com.dortaria.diffusion.api.topic.Topic)
     */
    @Override
    public boolean canSubscribe(SubscriptionValidationPolicyConfig policy, Topic topic) {
        // Policy checks are forwarded to the validator created in the constructor.
        return theValidator.canSubscribe(policy, topic);
    }

    @Override
    public boolean canConnect(ConnectionValidationPolicyConfig policy) {
        return theValidator.isClientValidForPolicy(policy);
    }

    @Override
    public List<ConnectionValidationPolicyConfig> getConnectionValidationPolicies() {
        return theConnectorConfig.getConnectionValidationPolicies();
    }

    public void wakeup() {
        theMultiplexerClientProxy.wakeup();
    }

    @Override
    public String toString() {
        // Builds the display type, client ID, optional bracketed reference, "@" with the remote
        // address, and the WHOIS details in parentheses once resolved; the type shows "?" when
        // none is found.
        ConnectionType connectionType = getConnectionType();
        String displayName = connectionType != null ? connectionType.getDisplayName() : "?";
        StringBuilder sb = new StringBuilder(displayName);
        sb.append(" ").append(getClientID());
        String reference = getReference();
        if (reference != null) {
            sb.append("[").append(reference).append("]");
        }
        sb.append('@').append(getRemoteAddress());
        if (theWhoIsDetails != null) {
            sb.append("(").append(theWhoIsDetails.toString()).append(")");
        }
        return sb.toString();
    }

    /**
     * Holds one lock object per publisher name, created on first request and never removed.
     */
    private final ConcurrentHashMap<String, Object> thePublisherStatisticLocks =
        new ConcurrentHashMap<String, Object>(4, 0.75f, 1);

    public Object getPublisherStatisticsLock(String publisherName) {
        // The plain get returns an existing lock quickly. When two threads race, putIfAbsent keeps
        // the first object stored and the other thread's new object is discarded, so both receive
        // the same lock.
        Object lock = thePublisherStatisticLocks.get(publisherName);
        if (lock != null) {
            return lock;
        }
        lock = new Object();
        Object oldLock = thePublisherStatisticLocks.putIfAbsent(publisherName, lock);
        return oldLock == null ? lock : oldLock;
    }

}
