/*
 * Tracks one server session through its states, CONNECTING, CONNECTED, DISCONNECTED, RECONNECTING
 * and CLOSED, changing state only inside blocks synchronized on the session. A session is made by
 * create (CONNECTING) or createForFailover (DISCONNECTED), then opened by completeConnection or
 * resumed by startReconnection followed by completeReconnection; close can come at any point and
 * ends it. Queueing, sending and topic selections are handed to the multiplexer client, while this
 * class answers its message channel's events, watches liveness with pings, holds inbound messages
 * while paused and rewrites session properties. Every transition is reported to the event
 * notifier, the lifecycle notification and the replication strategy of the ClientContext.
 */
package com.dortaria.diffusion.clients.impl;

import com.googlecode.cqengine.query.Query;
import com.googlecode.cqengine.query.QueryFactory;
import com.dortaria.diffusion.api.config.ReconnectConfig;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.client.features.control.clients.MessageQueuePolicy;
import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.client.session.impl.SessionLockAcquisition;
import com.dortaria.diffusion.client.topics.TopicSelection;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.clients.CloseReasonUtils;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.clients.token.SessionTokenGenerator;
import com.dortaria.diffusion.clients.token.impl.SessionTokenGeneratorImpl;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.client.MessageQueuePolicyImpl;
import com.dortaria.diffusion.command.commands.control.client.QueueEvent;
import com.dortaria.diffusion.command.commands.control.client.QueueEventRequest;
import com.dortaria.diffusion.command.commands.ping.PingRequest;
import com.dortaria.diffusion.command.commands.ping.PingResponse;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.request.ReconnectionRequest;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.response.ResponseCode;
import com.dortaria.diffusion.comms.connection.server.InboundHandshake;
import com.dortaria.diffusion.comms.http.HTTPMessageChannel;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.NonBlockingWritableNetworkChannel;
import com.dortaria.diffusion.journal.action.ActionType;
import com.dortaria.diffusion.journal.journaler.ActionJournaler;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.AbortNotificationMessage;
import com.dortaria.diffusion.message.CloseRequestMessage;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageChannel;
import com.dortaria.diffusion.message.MessageChannelClosedReason;
import com.dortaria.diffusion.message.ParseMessageException;
import com.dortaria.diffusion.message.ServiceMessage;
import com.dortaria.diffusion.messagechannel.MessageChannelFactory;
import com.dortaria.diffusion.messagechannel.ServerSessionMessageChannelListener;
import com.dortaria.diffusion.messagequeue.OutboundQueueConfiguration;
import com.dortaria.diffusion.messagequeue.ServerOutboundMessageQueueFactory;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdImpl;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetrics;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.selections.InternalTopicSelection;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;
import com.dortaria.diffusion.utils.PropertyUtils;
import com.dortaria.diffusion.utils.ServerPropertyUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;

/**
 * A client session connected to this server through one of its connectors.
 * <P>
 * The session's messages and topic selections are held by a
 * {@link PackageServerMultiplexerClient} in the thread of a multiplexer;
 * this class keeps the session's identity, properties and state and
 * receives the events of its message channel.
 */
class ClientImpl
    implements ClientPackageInterface, ServerMultiplexerClientCallbacks, ServerSessionMessageChannelListener {
    private static final Logger LOG = I18nLogger.getLogger(ClientImpl.class);

    /**
     * The permission that subscribe and unsubscribe check against the selector before they touch
     * the multiplexer's selections.
     */
    private static final ImmutableEnumSet<PathPermission> SELECT_TOPIC_PERMISSIONS =
        ImmutableEnumSet.of(PathPermission.SELECT_TOPIC);

    /**
     * One generator for all sessions: each constructor takes the next token from it, and
     * createForFailover then swaps in the replicated session's token.
     */
    private static final SessionTokenGenerator TOKEN_GENERATOR = new SessionTokenGeneratorImpl();

    /**
     * Session states.
     */
    enum State {
        /** Created, the connection not yet complete. */
        CONNECTING,
        /** Connected through a message channel. */
        CONNECTED,
        /** The connection was lost; the session waits for the client to reconnect. */
        DISCONNECTED,
        /** A reconnection has started. */
        RECONNECTING,
        /** Closed; final. */
        CLOSED
    }

    /**
     * Parsed from the "$SessionId" property, so callers must put the ID into the map; it also
     * serves as the inbound affinity key and as the session named in queue events.
     */
    private final InternalSessionId sessionId;
    private final ConnectionInfo connectionInfo;
    private final ConnectorContext connectorContext;
    private final ClientContext clientContext;
    private final PackageServerMultiplexerClient multiplexerClient;
    private final ServiceWiring serviceWiring;

    /**
     * Read and written only while holding this object's monitor: getState and every transition are
     * synchronized.
     */
    private State state;
    /**
     * Set together with state in close, so the reason and the CLOSED state are always recorded at
     * the same moment.
     */
    private ClientControl.CloseReason closeReason;
    /**
     * Guarded by this object's monitor through getSessionToken and replaceSessionToken.
     */
    private SessionToken sessionToken;
    /**
     * Swapped under the monitor by setSessionMetrics; read through the synchronized
     * getSessionMetrics.
     */
    private SessionMetrics sessionMetrics;
    /**
     * Replaced as a whole on each update rather than changed in place, so readers without the lock
     * see either the old or the new snapshot.
     */
    private volatile SessionProperties sessionProperties;
    /**
     * Assigned only after a handshake succeeds; onChannelClosed compares against it to ignore
     * events from a channel that is no longer current.
     */
    private volatile MessageChannel messageChannel;

    /** Time of the last traffic from the client. */
    private volatile long lastActivity = SystemTime.currentTimeMillis();
    /** Whether a ping is outstanding. */
    private volatile boolean pingPending;

    /** The number of messages received from the client, which numbers its messages from 1. */
    private volatile int inboundSequence;

    /** Inbound messages held while the session is paused; {@code null} if not paused. */
    private List<Message> pausedMessages;

    /**
     * Constructor.
     *
     * @param sessionProperties the fixed session properties, including the session ID
     * @param connectionInfo the connection information
     * @param connectorContext the connector the session arrived through
     * @param clientContext the services of the sessions
     * @param multiplexerClientFactory the factory of the multiplexer client
     * @param initialState the initial state
     */
    ClientImpl(
        Map<String, String> sessionProperties,
        ConnectionInfo connectionInfo,
        ConnectorContext connectorContext,
        ClientContext clientContext,
        ClientFactory.ServerMultiplexerClientFactory multiplexerClientFactory,
        State initialState) {

        this.sessionId = SessionIdImpl.parseString(sessionProperties.get("$SessionId"));
        this.connectionInfo = connectionInfo;
        this.connectorContext = connectorContext;
        this.clientContext = clientContext;
        this.state = initialState;
        // A fresh token; createForFailover replaces it right after construction.
        this.sessionToken = TOKEN_GENERATOR.next();
        this.sessionMetrics = clientContext.getGlobalSessionMetrics();
        // A first snapshot built before the session is registered; create and createForFailover
        // replace it through initialiseProperties.
        this.sessionProperties = SessionIndex.createSessionProperties(this, sessionProperties);

        // With no reconnect configuration the multiplexer client is given a recovery buffer size
        // of 0.
        final ReconnectConfig reconnect = connectorContext.getConfiguration().getReconnect();
        // The session and sessionMetrics are handed over here, so sessionMetrics must be assigned
        // above this call.
        this.multiplexerClient = multiplexerClientFactory.createMultiplexerClient(
            this,
            connectorContext.getConfiguration(),
            connectorContext.getQueueConfiguration(),
            reconnect == null ? 0 : reconnect.getRecoveryBufferSize(),
            new QueueCallbacks(),
            sessionMetrics);
        // Built last, once the multiplexer client exists, and given this session.
        this.serviceWiring = clientContext.getServiceWiringFactory().createServiceWiring(this);
    }

    /**
     * Creates a session for a new connection.
     *
     * @param connectorContext the connector the session arrived through
     * @param clientContext the services of the sessions
     * @param multiplexerClientFactory the factory of the multiplexer client
     * @param connectionInfo the connection information
     * @param sessionProperties the session properties
     * @return the session, connecting
     */
    static ClientImpl create(
        ConnectorContext connectorContext,
        ClientContext clientContext,
        ClientFactory.ServerMultiplexerClientFactory multiplexerClientFactory,
        ConnectionInfo connectionInfo,
        Map<String, String> sessionProperties) {

        // Construction does not register the session; initialiseProperties below adds it to the
        // session index, so it is indexed before completeConnection runs.
        final ClientImpl result = new ClientImpl(
            sessionProperties,
            connectionInfo,
            connectorContext,
            clientContext,
            multiplexerClientFactory,
            State.CONNECTING);
        result.initialiseProperties(sessionProperties);
        return result;
    }

    /**
     * Creates a session from the replicated details of a session of another
     * server; it waits for its client to reconnect.
     *
     * @param originalDetails the replicated details
     * @param connectorContext the connector
     * @param clientContext the services of the sessions
     * @param multiplexerClientFactory the factory of the multiplexer client
     * @param connectionInfo the connection information
     * @return the session, awaiting reconnection
     */
    static ClientImpl createForFailover(
        ClientInfo originalDetails,
        ConnectorContext connectorContext,
        ClientContext clientContext,
        ClientFactory.ServerMultiplexerClientFactory multiplexerClientFactory,
        ConnectionInfo connectionInfo) {

        // The session is now served by this server
        final Map<String, String> properties = new HashMap<>(originalDetails.getSessionProperties());
        // The copy names this server, so the difference from the original properties given to
        // onSessionFailover includes the server name.
        properties.put("$ServerName", clientContext.getServerName());
        // Starting DISCONNECTED makes isAwaitingReconnection true and lets startReconnection
        // accept the client when it arrives.
        final ClientImpl result = new ClientImpl(
            properties,
            connectionInfo,
            connectorContext,
            clientContext,
            multiplexerClientFactory,
            State.DISCONNECTED);
        // The session keeps the replicated session's token instead of the one generated in the
        // constructor; this happens before the properties are registered.
        result.replaceSessionToken(originalDetails.getSessionToken());
        result.initialiseProperties(properties);
        // Open here from now on, connected once its client reconnects
        clientContext.getSessionEventNotifier().onSessionFailover(
            ServerPropertyUtils.diffSessionProperties(originalDetails.getSessionProperties(), properties),
            result.sessionProperties);
        return result;
    }

    /**
     * Registers the session properties with the session index.
     *
     * @param properties the session properties
     */
    final void initialiseProperties(Map<String, String> properties) {
        // The map is copied so the index never holds the caller's map; the snapshot the index
        // returns becomes the session's properties.
        sessionProperties = clientContext.getSessionIndex().update(this, new HashMap<>(properties));
    }

    final ClientContext getClientContext() {
        return clientContext;
    }

    final PackageServerMultiplexerClient getMultiplexerClient() {
        return multiplexerClient;
    }

    /**
     * Synchronized so a caller sees the latest transition made in any of the synchronized blocks.
     */
    private synchronized State getState() {
        return state;
    }

    // ---------------------------------------------------------------
    // Identity
    // ---------------------------------------------------------------

    @Override
    public InternalSessionId getSessionId() {
        return sessionId;
    }

    @Override
    public String getClientID() {
        // The same string is given as the owner of the outbound queue in QueueCallbacks.
        return sessionId.toString();
    }

    @Override
    public InternalConnectionType getConnectionType() {
        return connectionInfo.getConnectionType();
    }

    @Override
    public ProtocolVersion getProtocolVersion() {
        return connectionInfo.getProtocolVersion();
    }

    @Override
    public boolean isRemoteServerClient() {
        return connectionInfo.getConnectionType().isRemoteServer();
    }

    @Override
    public String getPrincipal() {
        // Read from the current properties snapshot, so it follows changeIdentity and
        // reauthentication without locking.
        return sessionProperties.getProperty("$Principal");
    }

    @Override
    public Set<String> getAssignedRoles() {
        // Roles are held as one "$Roles" string and turned into a set on each call; changeRoles
        // writes it back with setToString.
        return PropertyUtils.stringToSet(sessionProperties.getProperty("$Roles"));
    }

    @Override
    public Map<String, Object> getJournableContext() {
        return clientContext.formatJournableProperties(sessionProperties);
    }

    @Override
    public String getConnectorName() {
        return connectorContext.getConfiguration().getName();
    }

    @Override
    public synchronized SessionToken getSessionToken() {
        return sessionToken;
    }

    @Override
    public synchronized SessionToken replaceSessionToken(SessionToken updatedToken) {
        // Returns the token being replaced so the caller can still use it.
        final SessionToken old = sessionToken;
        sessionToken = updatedToken;
        return old;
    }

    @Override
    public ClientInfo toClientInfo() {
        // Combines the locked token read with the properties snapshot current at this moment.
        return new ClientInfo(getSessionToken(), connectionInfo, sessionProperties.getAllProperties());
    }

    @Override
    public ServiceWiring getServiceWiring() {
        return serviceWiring;
    }

    @Override
    public InternalClient getInternalClient() {
        return this;
    }

    @Override
    public ServerTopicSelectorParser getSelectorParser() {
        return clientContext.getTopicSelectorParser();
    }

    @Override
    public long getServerInstance() {
        return clientContext.getServerInstance();
    }

    /**
     * Sets the current principal of the thread to this session.
     *
     * @return restores the previous principal when closed
     */
    CurrentPrincipal.RestoreAuthentication withSessionSecurityContext() {
        // Used with try-with-resources in handleInbound so the previous principal is restored
        // after each service message.
        return CurrentPrincipal.withAuthenticatedPrincipal(this);
    }

    // ---------------------------------------------------------------
    // State
    // ---------------------------------------------------------------

    @Override
    public boolean isConnected() {
        // RECONNECTING counts neither as connected nor as awaiting reconnection.
        return getState() == State.CONNECTED;
    }

    @Override
    public boolean isAwaitingReconnection() {
        return getState() == State.DISCONNECTED;
    }

    @Override
    public long getReconnectPeriod() {
        // No reconnect configuration means a period of 0, which onChannelClosed treats as no
        // chance of reconnection.
        final ReconnectConfig reconnect = connectorContext.getConfiguration().getReconnect();
        if (reconnect == null) {
            return 0;
        }
        // With a keep-alive of 60000, a proposal of 30000 gives 30000, one of 90000 gives 60000
        // and a negative proposal gives 60000.
        final long proposed = connectionInfo.getClientProposedReconnectTime();
        // The client may ask for a shorter period than the connector allows, never a longer one
        return proposed >= 0 ? Math.min(proposed, reconnect.getKeepAlive()) : reconnect.getKeepAlive();
    }

    @Override
    public void completeConnection(
        ProtocolVersion version,
        InboundHandshake handshake,
        MessageChannelFactory<? super ServerSessionMessageChannelListener> channelFactory) {

        // The response is built before the channel exists, carrying the session ID, token, ping
        // frequency and maximum message size.
        final ConnectionResponse response = ConnectionResponse.createConnectionResponse(
            version,
            sessionId,
            getSessionToken(),
            connectorContext.getConfiguration().getSystemPingFrequency(),
            connectorContext.getConfiguration().getMaximumMessageSize());
        // On a failed handshake attachChannel has already closed the session, so nothing more is
        // done.
        if (!attachChannel(handshake, channelFactory, response)) {
            return;
        }

        // The state is checked after the handshake: if the session was closed in the meantime it
        // is left CLOSED and no open events are sent.
        synchronized (this) {
            if (state != State.CONNECTING) {
                return;
            }
            state = State.CONNECTED;
        }
        // lastActivity dates from construction; resetting it here keeps the first checkConnection
        // from counting the handshake time as idleness.
        resetPing();
        // Listeners hear of the open before the lifecycle notification, and the replication
        // strategy learns of the session last, with the handshake.
        clientContext.getSessionEventNotifier().onSessionOpen(sessionProperties);
        clientContext.getLifecycleNotification().notifyConnected(this);
        clientContext.getSessionReplicationStrategy().createSession(toClientInfo(), handshake);
    }

    @Override
    public ResponseCode startReconnection() {
        // Only DISCONNECTED and CONNECTED sessions can reconnect; a session already RECONNECTING,
        // still CONNECTING or CLOSED gets UNKNOWN_SESSION, so a second concurrent attempt is
        // refused.
        final State previous;
        synchronized (this) {
            previous = state;
            if (previous != State.DISCONNECTED && previous != State.CONNECTED) {
                return ResponseCode.UNKNOWN_SESSION;
            }
            state = State.RECONNECTING;
        }
        // A session moving straight from CONNECTED to RECONNECTING never reaches close as
        // CONNECTED, so its connected count is dropped here instead.
        if (previous == State.CONNECTED && !isRemoteServerClient()) {
            // The client has left its old connection before the server noticed; the session events
            // of a remote server's session, and so its counts, are dropped
            sessionMetrics.decrementConnectedSessions();
        }
        return ResponseCode.RECONNECTED;
    }

    /**
     * A null clientInfo means the session was disconnected on this server; otherwise the session
     * was failed over and clientInfo holds its replica's details.
     */
    @Override
    public void completeReconnection(
        String requestedSessionId,
        ReconnectionRequest requestMessage,
        InboundHandshake connectRequest,
        MessageChannelFactory<? super ServerSessionMessageChannelListener> channelFactory,
        ClientInfo clientInfo) {

        // The client resends the messages after the last one received here. A session failed
        // over from another server has none of the messages sent before: both sides restart their sequences
        final ConnectionResponse response = ConnectionResponse.createReconnectionResponse(
            clientInfo == null ? ResponseCode.RECONNECTED : ResponseCode.RECONNECTED_WITH_MESSAGE_LOSS,
            requestMessage.getProtocolVersion(),
            sessionId,
            getSessionToken(),
            connectorContext.getConfiguration().getSystemPingFrequency(),
            clientInfo == null ? inboundSequence + 1 : requestMessage.availableClientSequence());
        // For example, after 5 messages received on this server the response asks the client to
        // resume from sequence 6; the client's lastServerSequence tells the multiplexer which
        // outbound messages to recover.
        if (clientInfo == null) {
            // Recovered as the new channel is set, before it sends anything
            multiplexerClient.onReconnectedRecoverMessages(requestMessage.lastServerSequence());
        }
        // A failed handshake has closed the session already.
        if (!attachChannel(connectRequest, channelFactory, response)) {
            return;
        }

        // Only RECONNECTING moves to CONNECTED; if the session was closed during the handshake,
        // for instance by expiry, no reconnect events are sent.
        synchronized (this) {
            if (state != State.RECONNECTING) {
                return;
            }
            state = State.CONNECTED;
        }
        resetPing();
        // Undoes the setExpiry made when the session became DISCONNECTED.
        clientContext.getSessionExpiryManager().resetExpiry(this);

        // Stays empty for a reconnection on this server, so listeners are told of no property
        // changes.
        Map<String, String> changed = new HashMap<>();
        if (clientInfo != null) {
            // Selections held by the replica of the session are restored
            clientContext.getSessionReplicationStrategy()
                .recover(toClientInfo(), clientInfo)
                .ifPresent(multiplexerClient::recoverSelections);
            // The difference between the replica's properties and this session's current ones.
            changed = ServerPropertyUtils.diffSessionProperties(
                clientInfo.getSessionProperties(), sessionProperties.getAllProperties());
        }
        clientContext.getSessionEventNotifier().onSessionReconnect(changed, sessionProperties);
        clientContext.getLifecycleNotification().notifyConnected(this);
    }

    /**
     * Creates the message channel of a connection and completes the
     * handshake on it.
     *
     * @return {@code false} if the handshake failed and the session was closed
     */
    private boolean attachChannel(
        InboundHandshake handshake,
        MessageChannelFactory<? super ServerSessionMessageChannelListener> channelFactory,
        ConnectionResponse response) {

        // The channel gets the multiplexer client and this session as its listener, so its
        // messages and closure come back through messageReceived and messageChannelClosed.
        final MessageChannel channel = channelFactory.create(
            connectionInfo,
            multiplexerClient,
            this,
            connectorContext.getConfiguration().getMaximumMessageSize());
        try {
            // The handshake sends the response on the channel; the buffer it returns goes with the
            // channel to the multiplexer client.
            final ByteBuffer initialData = handshake.complete(
                response,
                channel,
                multiplexerClient.getConfiguration().getMaximumQueueSize());
            // Set only after the handshake, so a channel whose handshake failed never becomes
            // current and its close events are ignored by onChannelClosed.
            messageChannel = channel;
            multiplexerClient.completeConnection(channel, initialData);
            return true;
        }
        catch (IOException e) {
            LOG.debug("{}: connection handshake failed", this, e);
            // IO_EXCEPTION makes cleanUpMultiplexerAfterClose close the channel without sending an
            // abort.
            close(ClientControl.CloseReason.IO_EXCEPTION, e);
            return false;
        }
    }

    @Override
    public boolean close(ClientControl.CloseReason reason, Throwable throwable) {
        // Closing twice returns false the second time; the state and reason change under the lock
        // and the rest runs outside it.
        final State previous;
        synchronized (this) {
            previous = state;
            if (previous == State.CLOSED) {
                return false;
            }
            state = State.CLOSED;
            closeReason = reason;
        }

        LOG.debug("{}: closed {}", this, reason, throwable);

        // Remote server sessions are not counted, matching the decrement in startReconnection.
        if (previous == State.CONNECTED && !isRemoteServerClient()) {
            sessionMetrics.decrementConnectedSessions();
        }
        // Order: the multiplexer is cleaned up, the session leaves the index, listeners hear of
        // the close, and the lifecycle notification comes last.
        cleanUpMultiplexerAfterClose(reason);
        clientContext.getSessionIndex().remove(this);
        if (previous != State.CONNECTING) {
            // A session that closes before it opened was never announced nor counted
            clientContext.getSessionEventNotifier().onSessionClose(reason, sessionProperties);
        }
        clientContext.getLifecycleNotification().notifyClosed(this, reason);
        return true;
    }

    /**
     * Closes the message channel and removes the session from its
     * multiplexer once the session is closed.
     *
     * @param reason the reason the session closed
     */
    protected void cleanUpMultiplexerAfterClose(ClientControl.CloseReason reason) {
        // For these reasons the connection is already gone or the client asked to leave, so the
        // channel is just closed and the session unregistered; any other reason, such as
        // CLOSED_BY_CONTROLLER or CLIENT_UNRESPONSIVE, sends an abort first.
        switch (reason) {
            case CLOSED_BY_CLIENT:
            case CONNECTION_LOST:
            case IO_EXCEPTION:
                multiplexerClient.closeMessageChannelAndUnregister(() -> { });
                break;
            default:
                // Tell the client the server has ended the session
                unregisterAndSendAbort(AbortNotificationMessage.INSTANCE);
        }
    }

    /**
     * Sends a final message and closes the connection.
     *
     * @param message the last message for the client
     */
    void unregisterAndSendAbort(Message message) {
        multiplexerClient.unregisterAndSendAbort(message);
    }

    /**
     * The message channel has closed: the session waits for its client to
     * reconnect if the loss can be recovered, else closes.
     */
    private void onChannelClosed(MessageChannel channel, MessageChannelClosedReason reason, Throwable cause) {
        // The mapping is done before taking the lock.
        final ClientControl.CloseReason closing = toCloseReason(reason);
        synchronized (this) {
            if (channel != messageChannel || state != State.CONNECTED) {
                // An older channel, or the session closed or moved on already
                return;
            }
            // Only a reason CloseReasonUtils deems recoverable, with a positive reconnect period,
            // keeps the session alive; otherwise the state stays CONNECTED and close below ends
            // it. For example, an idle connection maps to CONNECTION_LOST and waits for
            // reconnection if the connector allows reconnection, else it is closed.
            if (CloseReasonUtils.isRecoverable(closing) && getReconnectPeriod() > 0) {
                state = State.DISCONNECTED;
            }
        }

        // The state is read again after the lock is released, through the synchronized getState.
        if (isAwaitingReconnection()) {
            LOG.debug("{}: connection lost ({}), awaiting reconnection", this, reason);
            // Registered with the expiry manager; completeReconnection resets it if the client
            // returns.
            clientContext.getSessionExpiryManager().setExpiry(this);
            clientContext.getSessionEventNotifier().onSessionDisconnect(sessionProperties, true);
            clientContext.getLifecycleNotification().notifyDisconnected(this);
        }
        else {
            close(closing, cause);
        }
    }

    /**
     * READ_ERROR, for instance, becomes IO_EXCEPTION, which is closed without an abort, while
     * LOCAL_CLOSE_REQUESTED becomes CLOSED_BY_CONTROLLER, which sends one; any reason not listed
     * becomes INTERNAL_ERROR.
     */
    private static ClientControl.CloseReason toCloseReason(MessageChannelClosedReason reason) {
        switch (reason) {
            case CONNECTION_LOST:
            case IDLE_CONNECTION:
                return ClientControl.CloseReason.CONNECTION_LOST;
            case WRITE_ERROR:
            case READ_ERROR:
                return ClientControl.CloseReason.IO_EXCEPTION;
            case REMOTE_CLOSE_REQUESTED:
                return ClientControl.CloseReason.CLOSED_BY_CLIENT;
            case LOCAL_CLOSE_REQUESTED:
                return ClientControl.CloseReason.CLOSED_BY_CONTROLLER;
            case SEQUENCE_ERROR_TIMEOUT:
            case SEQUENCE_ERROR_DUPLICATE:
            case MESSAGES_LOST:
                return ClientControl.CloseReason.LOST_MESSAGES;
            case MESSAGE_TOO_LARGE:
                return ClientControl.CloseReason.MESSAGE_TOO_LARGE;
            case MESSAGE_QUEUE_LIMIT_REACHED:
                return ClientControl.CloseReason.MESSAGE_QUEUE_LIMIT_REACHED;
            default:
                return ClientControl.CloseReason.INTERNAL_ERROR;
        }
    }

    // ---------------------------------------------------------------
    // Liveness
    // ---------------------------------------------------------------

    /**
     * Records traffic from the client.
     */
    final void resetPing() {
        // Both fields are volatile and written without the lock, from inbound messages, ping
        // responses and poll requests.
        lastActivity = SystemTime.currentTimeMillis();
        pingPending = false;
    }

    /**
     * Sends a system ping to the client; its response counts as traffic.
     */
    protected void sendPing() {
        // Asynchronous: only a response resets the ping state; a failure is logged and left for
        // checkConnection to act on.
        serviceWiring.getServiceLocator()
            .obtainService(StandardServices.SYSTEM_PING)
            .sendCommand(PingRequest.PING_REQUEST, new ReferenceCallback<PingResponse>() {
                @Override
                public void onResponse(PingResponse response) {
                    resetPing();
                }

                @Override
                public void onFailure(Throwable reason) {
                    LOG.debug("{}: system ping failed", ClientImpl.this, reason);
                }
            });
    }

    @Override
    public void checkConnection() {
        if (!isConnected()) {
            return;
        }
        // A frequency of zero or less turns off ping checks.
        final long frequency = connectorContext.getConfiguration().getSystemPingFrequency();
        if (frequency <= 0) {
            return;
        }
        final long idle = SystemTime.currentTimeMillis() - lastActivity;
        // With a frequency of 10000: at 5000 idle a ping is sent and nothing is marked pending; at
        // 12000 idle pingPending becomes true and a ping is sent; if no response resets it, the
        // next check with idle at least 10000 closes the session, as does any check at 20000 or
        // more.
        if (idle >= 2 * frequency || (pingPending && idle >= frequency)) {
            // No traffic, not even a ping response
            close(ClientControl.CloseReason.CLIENT_UNRESPONSIVE, null);
        }
        else if (!pingPending) {
            pingPending = idle >= frequency;
            sendPing();
        }
    }

    // ---------------------------------------------------------------
    // Messages
    // ---------------------------------------------------------------

    @Override
    public void send(Message message) {
        // Queued through the multiplexer client, which does the sending.
        multiplexerClient.sendMessage(message);
    }

    @Override
    public MessageChannel getMessageChannel() {
        return messageChannel;
    }

    @Override
    public Object inboundThreadAffinityKey() {
        return sessionId;
    }

    @Override
    public void updateOutboundStatistics(int messagesSent) {
        // Each message counts as one billed message, with no size recorded.
        sessionMetrics.updateOutboundMessages(messagesSent, messagesSent, 0);
    }

    @Override
    public void setLastPollRequest(NonBlockingWritableNetworkChannel channel, InternalHTTPRequest httpRequest) {
        // A poll counts as client traffic even on a channel that is not HTTP; only HTTP channels
        // pass the poll on to the multiplexer.
        resetPing();
        final MessageChannel mc = messageChannel;
        if (mc instanceof HTTPMessageChannel) {
            multiplexerClient.setLastPollRequest((HTTPMessageChannel) mc, channel, httpRequest);
        }
    }

    /**
     * Marks the channel busy so the multiplexer holds outbound messages until another poll
     * arrives.
     */
    @Override
    public void httpReadEOF(NetworkChannel closedChannel) {
        // The poll connection has gone: nothing can be sent until the next poll
        multiplexerClient.setMessageChannelBusy();
    }

    @Override
    public void pause() {
        synchronized (this) {
            // Pausing twice keeps the messages already held.
            if (pausedMessages == null) {
                pausedMessages = new ArrayList<>();
            }
        }
    }

    @Override
    public void unpause() {
        final List<Message> held;
        synchronized (this) {
            // The list is taken and cleared under the lock and then replayed outside it, in
            // arrival order.
            held = pausedMessages;
            pausedMessages = null;
        }
        if (held != null) {
            held.forEach(this::handleInbound);
        }
    }

    private void onMessageReceived(Message message) {
        // Counted before the pause check, so held messages still advance the sequence reported
        // when the client reconnects.
        inboundSequence++;
        resetPing();
        synchronized (this) {
            if (pausedMessages != null) {
                pausedMessages.add(message);
                return;
            }
        }
        handleInbound(message);
    }

    private void handleInbound(Message message) {
        // Service messages run as the session's principal; a ParseMessageException closes the
        // session as INVALID_INBOUND_MESSAGE.
        if (message instanceof ServiceMessage) {
            try (CurrentPrincipal.RestoreAuthentication restore = withSessionSecurityContext()) {
                clientContext.getServiceMessageHandler().handleServiceMessage(this, this, (ServiceMessage) message);
            }
            catch (ParseMessageException e) {
                LOG.debug("{}: invalid message {}", this, message, e);
                close(ClientControl.CloseReason.INVALID_INBOUND_MESSAGE, e);
            }
        }
        else if (message instanceof CloseRequestMessage) {
            // Any message that is neither a service message nor a close request also closes the
            // session as invalid.
            close(ClientControl.CloseReason.CLOSED_BY_CLIENT, null);
        }
        else {
            LOG.debug("{}: unexpected message {}", this, message);
            close(ClientControl.CloseReason.INVALID_INBOUND_MESSAGE, null);
        }
    }

    // ---------------------------------------------------------------
    // Queue
    // ---------------------------------------------------------------

    @Override
    public void setConflation(boolean enable) {
        // The multiplexer's configuration is replaced by a copy with the new conflation setting.
        multiplexerClient.reconfigure(multiplexerClient.getConfiguration().withConflation(enable));
    }

    @Override
    public boolean isConflating() {
        return multiplexerClient.getConfiguration().isConflationEnabled();
    }

    @Override
    @Deprecated
    public void setQueueNotificationThresholds(int highNotify, int lowNotify) {
        // withThresholds takes the lower threshold first, so the arguments are passed in reverse
        // of this method's order.
        multiplexerClient.reconfigure(multiplexerClient.getConfiguration().withThresholds(lowNotify, highNotify));
    }

    @Override
    public synchronized SessionMetrics getSessionMetrics() {
        return sessionMetrics;
    }

    @Override
    public SessionMetrics setSessionMetrics(SessionMetrics metrics) {
        final SessionMetrics replaced;
        synchronized (this) {
            replaced = sessionMetrics;
            sessionMetrics = metrics;
        }
        // The multiplexer client is told after the swap, outside the lock; the caller gets the
        // replaced metrics.
        multiplexerClient.setSessionMetrics(metrics);
        return replaced;
    }

    private void notifyQueueEvent(QueueEvent event) {
        final ControlRegistry.Binding<QueueEventRequest, Void> binding =
            clientContext.getQueueEventControlBinding(this);
        // With no handler registered the event is logged and dropped.
        if (binding == null) {
            LOG.debug("No queue event handler registered - {} {}", this, event);
            return;
        }
        // The policy reflects the conflation setting at the moment the event is sent.
        final MessageQueuePolicy policy = isConflating()
            ? MessageQueuePolicyImpl.conflated()
            : MessageQueuePolicyImpl.unconstrained();
        binding.getServiceReference().sendCommand(
            new QueueEventRequest(event, sessionId, policy),
            new ReferenceCallback<Void>() {
                @Override
                public void onResponse(Void response) {
                    // Nothing to do
                }

                @Override
                public void onFailure(Throwable reason) {
                    // The logger's message is looked up by this key.
                    LOG.info("CLIENTS_QEH_CONTROL_NO_CONTROLLER_AVAILABLE", event, ClientImpl.this);
                }
            });
    }

    // ---------------------------------------------------------------
    // Selections
    // ---------------------------------------------------------------

    @Override
    public void subscribe(InternalTopicSelector selector, String scope, Runnable callback) {
        // The permission is checked before the selection reaches the multiplexer client.
        AccessControl.check(SELECT_TOPIC_PERMISSIONS, selector);
        multiplexerClient.addSelection(
            scope,
            selector,
            clientContext.getServerName(),
            clientContext.getMissingTopicNotifierFactory(),
            callback);
    }

    @Override
    public void unsubscribe(InternalTopicSelector selector, String scope, Topics.UnsubscribeReason reason) {
        AccessControl.check(SELECT_TOPIC_PERMISSIONS, selector);
        multiplexerClient.removeSelection(selector, scope, reason);
    }

    @Override
    public void unsubscribeAllScopes(InternalTopicSelector selector, Topics.UnsubscribeReason reason) {
        multiplexerClient.removeSelectionFromAllScopes(selector, reason);
    }

    @Override
    public CompletableFuture<Map<String, List<InternalTopicSelection>>> getTopicSelections() {
        return multiplexerClient.getTopicSelections();
    }

    @Override
    public void onSelection(String scope, InternalTopicSelector selector, TopicSelection.Type type) {
        // The replication strategy hears of each selection with the session's current token.
        clientContext.getSessionReplicationStrategy()
            .onSelection(sessionId, getSessionToken(), scope, selector, type);
    }

    @Override
    public void onRemoveSelectionFromAllScopes(InternalTopicSelector selector) {
        clientContext.getSessionReplicationStrategy()
            .onRemoveSelectionFromAllScopes(sessionId, getSessionToken(), selector);
    }

    @Override
    public void setRemoteTopicRemovalState(Topic topic, boolean isRemoved) {
        multiplexerClient.setRemoteTopicRemovalState(topic, isRemoved);
    }

    @Override
    public void removeTopicNotificationListener(ConversationId listenerId) {
        multiplexerClient.removeTopicNotificationListener(listenerId);
    }

    @Override
    public void addTopicNotificationSelection(ConversationId listenerId, InternalTopicSelector selection) {
        multiplexerClient.addTopicNotificationSelection(listenerId, selection);
    }

    @Override
    public void removeTopicNotificationSelection(ConversationId listenerId, InternalTopicSelector selection) {
        multiplexerClient.removeTopicNotificationSelection(listenerId, selection);
    }

    // ---------------------------------------------------------------
    // Properties and security
    // ---------------------------------------------------------------

    @Override
    public SessionProperties getSessionProperties() {
        return sessionProperties;
    }

    /**
     * Replaces the session properties, tells the listeners and the replicas
     * what changed and re-evaluates the subscriptions.
     *
     * @return the properties that changed, with their previous values
     */
    private Map<String, String> updateProperties(Map<String, String> newProperties) {
        // Taken before the change so reevaluateSubscriptions can compare the old principal and
        // roles with the new ones.
        final AuthenticatedPrincipal before = snapshotPrincipal();
        final Map<String, String> changed;
        synchronized (this) {
            // Differencing and replacement share the lock; when nothing differs the empty map is
            // returned and no listener, replica or subscription is touched.
            changed = ServerPropertyUtils.diffSessionProperties(sessionProperties.getAllProperties(), newProperties);
            if (changed.isEmpty()) {
                return changed;
            }
            sessionProperties = clientContext.getSessionIndex().update(this, newProperties);
        }
        // The notifications run outside the lock, after the new snapshot is in place.
        clientContext.getSessionEventNotifier().onSessionUpdate(changed, sessionProperties);
        clientContext.getSessionReplicationStrategy()
            .updateSessionProperties(sessionId, getSessionToken(), newProperties);
        // Any property may change the session's branch mappings, as the principal and roles its rights
        multiplexerClient.reevaluateSubscriptions(before);
        return changed;
    }

    private AuthenticatedPrincipal snapshotPrincipal() {
        // The values are captured now, so later property changes do not alter the snapshot.
        final String principal = getPrincipal();
        final Set<String> roles = getAssignedRoles();
        return new AuthenticatedPrincipal() {
            @Override
            public String getPrincipal() {
                return principal;
            }

            @Override
            public Set<String> getAssignedRoles() {
                return roles;
            }
        };
    }

    @Override
    public void changeIdentity(Map<String, String> newSessionProperties) {
        // Copied because updateProperties gives the map to the session index.
        updateProperties(new HashMap<>(newSessionProperties));
    }

    @Override
    public Map<String, String> setSessionProperties(
        Map<String, String> standardProperties,
        List<String> nonStandardProperties) {

        // Listed non-standard keys are removed unless fixed, then the standard properties are
        // applied with PropertyUtils limiting them to settable ones; the result goes through
        // updateProperties like any other change.
        final Map<String, String> properties = new HashMap<>(sessionProperties.getAllProperties());
        nonStandardProperties.stream().filter(k -> !PropertyUtils.isFixedSessionProperty(k)).forEach(properties::remove);
        ServerPropertyUtils.updateSessionProperties(
            properties, standardProperties, ServerPropertyUtils::isSettableSessionProperty);
        return updateProperties(properties);
    }

    @Override
    public void setSessionProperties(
        Query<SessionProperties> clientQuery,
        Map<String, String> standardProperties,
        List<String> nonStandardProperties) {

        // The query is matched against the current properties snapshot; a session that does not
        // match is left as it is.
        if (clientQuery.matches(sessionProperties, QueryFactory.noQueryOptions())) {
            setSessionProperties(standardProperties, nonStandardProperties);
        }
    }

    @Override
    public void changeRoles(Set<String> rolesToRemove, Set<String> rolesToAdd) {
        final Set<String> roles = new HashSet<>(getAssignedRoles());
        // Removal happens before addition, so a role in both sets stays: {A,B} with B removed and
        // B, C added gives {A,B,C}.
        roles.removeAll(rolesToRemove);
        roles.addAll(rolesToAdd);
        final Map<String, String> properties = new HashMap<>(sessionProperties.getAllProperties());
        properties.put("$Roles", PropertyUtils.setToString(roles));
        updateProperties(properties);
    }

    @Override
    public CompletableFuture<Boolean> reauthenticate(
        String requestedPrincipal,
        Credentials credentials,
        Map<String, String> proposedProperties) {

        // The reauthenticator decides, and the outcome comes back in the future.
        return clientContext.getReauthenticator()
            .validateReauthenticate(this, requestedPrincipal, credentials, proposedProperties);
    }

    @Override
    public void journalSessionLockReleased(SessionLockAcquisition sessionLock) {
        final ActionJournaler journaler = clientContext.getActionJournaler();
        final int actionId = ActionType.RELEASE_SESSION_LOCK_ACTION.getId();
        // Journals only when journaling of this action is enabled.
        if (journaler.isJournalerAndActionJournalingEnabled(actionId)) {
            journaler.journal(actionId, getJournableContext(), sessionLock.getJournableContext(), null);
        }
    }

    @Override
    public String toString() {
        // The state is read through getState, taking the lock.
        return "Client[" + sessionId + ", " + getPrincipal() + ", " + getState() + "]";
    }

    // ---------------------------------------------------------------
    // Events of the session's message channel: the session is its channel's listener

    @Override
    public void messageReceived(Message message) {
        // The channel's messages take the same path as every inbound message: counted, then held
        // or handled.
        onMessageReceived(message);
    }

    @Override
    public void updateInboundStatistics(int messagesCount, int billedCount, int size) {
        // The current metrics are used, so a replacement through setSessionMetrics takes effect
        // here at once.
        getSessionMetrics().updateInboundMessages(messagesCount, billedCount, size);
    }

    @Override
    public void messageSendComplete(
        MultiplexerState multiplexerState,
        SendResult result,
        int messagesCount,
        int billedMessagesCount,
        int size,
        long timeSinceLastWriteNanos) {

        // Metrics are updated before the multiplexer client is told, along with the queue's
        // current size.
        getSessionMetrics().updateOutboundMessages(messagesCount, billedMessagesCount, size);
        multiplexerClient.messageSendComplete(
            result,
            messagesCount,
            multiplexerClient.getMessageQueue().size(),
            billedMessagesCount);
    }

    @Override
    public void messageChannelClosed(
        MessageChannel channel,
        MessageChannelClosedReason reason,
        Throwable cause) {

        // The channel's closure goes through the same checks against the current channel and
        // state.
        onChannelClosed(channel, reason, cause);
    }

    /**
     * Callbacks of the session's outbound queue.
     */
    private final class QueueCallbacks implements ServerOutboundMessageQueueFactory.Callbacks {
        /**
         * Threshold crossings of the outbound queue become queue events sent to the registered
         * handler.
         */
        @Override
        public void notifyLowerThreshold(int numberQueued) {
            notifyQueueEvent(QueueEvent.LOWER_THRESHOLD_CROSSED);
        }

        @Override
        public void notifyUpperThreshold(int numberQueued) {
            notifyQueueEvent(QueueEvent.UPPER_THRESHOLD_CROSSED);
        }

        @Override
        public String getOwner() {
            // The queue's owner is named by the session's client ID.
            return getClientID();
        }
    }
}
