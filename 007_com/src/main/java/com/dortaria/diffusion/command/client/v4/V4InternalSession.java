/*
 * Runs a client session over a protocol V4 connection, from the handshake through message dispatch
 * to loss and recovery. doConnect builds a connection request, opens a forward or reverse channel
 * through the factory, keeps the server's response and moves the session to CONNECTED_ACTIVE.
 * MessageHandlerImpl routes inbound topic messages to topic routing, service messages to the
 * service adapter, and abort notifications back to the connection. ConnectionCallbacksImpl handles
 * loss: it enters RECOVERING_RECONNECT, schedules a timeout that fails the session, and hands
 * numbered attempts to the reconnection strategy on a background thread. The volatile connection
 * is shared by all of these, and send has no effect until connect has stored it.
 */
package com.dortaria.diffusion.command.client.v4;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.api.internal.connection.ConnectionTypeProvider;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.client.features.ClusterRoutingException;
import com.dortaria.diffusion.client.internal.routing.TopicRouting;
import com.dortaria.diffusion.client.internal.services.MutableServiceRegistry;
import com.dortaria.diffusion.client.internal.session.AbstractInternalSession;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.internal.session.SessionConversationSetFactory;
import com.dortaria.diffusion.client.session.ServerInitializingException;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionEstablishmentTransientException;
import com.dortaria.diffusion.client.session.SessionException;
import com.dortaria.diffusion.client.session.reconnect.ReconnectionStrategy;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.ConnectionHandshakeEventListener;
import com.dortaria.diffusion.comms.connection.OutboundConnection;
import com.dortaria.diffusion.comms.connection.OutboundConnectionCallbacks;
import com.dortaria.diffusion.comms.connection.OutboundConnectionFactory;
import com.dortaria.diffusion.comms.connection.OutboundConnectionMessageHandler;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.response.ResponseCode;
import com.dortaria.diffusion.connection.activity.monitor.SessionActivityMonitor;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.flowcontrol.ConversationSetFlowMeasurement;
import com.dortaria.diffusion.io.bytes.IBytesInputStream;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.serialisation.ReadSerialiser;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.AbortNotificationMessage;
import com.dortaria.diffusion.message.ClientTopicMessage;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageChannelClosedReason;
import com.dortaria.diffusion.message.ParseMessageException;
import com.dortaria.diffusion.message.ServiceMessage;
import com.dortaria.diffusion.messagequeue.OutboundQueueConfiguration;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.diffusion.v4.adapters.InboundServiceContext;
import com.dortaria.diffusion.v4.adapters.ServiceAdapter;

import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.UnresolvedAddressException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Implementation of {@link InternalSession} for a protocol V4 connection.
 *
 */
@ThreadSafe
final class V4InternalSession extends AbstractInternalSession {

    private static final Logger LOG = I18nLogger.getLogger(V4InternalSession.class);

    private final OutboundConnectionFactory connectionFactory;
    private final ServiceLocator commandServiceLocator;
    private final TopicRouting topicRouting;
    private final ConnectionHandshakeEventListener connectionHandshakeEventListener;

    private final ServiceAdapter<InternalSession> serviceAdapter;
    private final OutboundQueueConfiguration queueConfiguration;
    /**
     * Null until doConnect succeeds; volatile because callback, listener and background threads
     * read it without a lock.
     */
    private volatile OutboundConnection connection;

    private final List<ServerDetails> serverDetails;
    private final ReconnectionStrategy reconnectionStrategy;
    private final CommonThreadPools threadPools;
    private final int reconnectionTimeout;
    private final SessionActivityMonitor sessionActivityMonitor;
    private final int recoveryBufferSize;

    /**
     * Holds the handshake result that getSessionId and getProtocolVersion read; they return null
     * while this is still null.
     */
    private volatile ConnectionResponse connectionResponse = null;
    /**
     * Set only after the connection is created, so a failed connect leaves it null.
     */
    private volatile Map<String, String> suppliedSessionProperties = null;

    /**
     * Constructor.
     *
     * @param connectionFactory      factory for creating the connection and
     *                               transport
     * @param threadPools            used for scheduling reconnections
     * @param serialisers            registry for serialisers
     * @param conversationSetFactory factory for creating conversation sets
     * @param conversations          the conversation set
     * @param serviceRegistry        the registry of service methods
     * @param serviceDefinitions     the registry of service definitions
     * @param serverDetails          the details of the server(s) we can connect
     *                               to
     * @param reconnectionStrategy   the strategy object to use for
     *                               reconnecting
     * @param reconnectionTimeout    the timeout in milliseconds for reconnects
     */
    V4InternalSession(
        OutboundConnectionFactory connectionFactory,
        CommonThreadPools threadPools,
        SerialisationContext serialisers,
        SessionConversationSetFactory conversationSetFactory,
        ConversationSet conversations,
        ConversationSetFlowMeasurement conversationFlowMeasurement,
        MutableServiceRegistry serviceRegistry,
        ServiceDefinitionRegistry serviceDefinitions,
        OutboundQueueConfiguration queueConfiguration,
        List<ServerDetails> serverDetails,
        ReconnectionStrategy reconnectionStrategy,
        int reconnectionTimeout,
        int recoveryBufferSize,
        SessionActivityMonitor sessionActivityMonitor,
        TopicRouting topicRouting,
        ConnectionHandshakeEventListener connectionHandshakeEventListner) {

        super(conversationSetFactory, conversations, conversationFlowMeasurement);

        this.connectionFactory = connectionFactory;
        this.threadPools = threadPools;

        this.queueConfiguration = queueConfiguration;
        this.serverDetails = serverDetails;

        this.reconnectionStrategy = reconnectionStrategy;
        this.reconnectionTimeout = reconnectionTimeout;
        this.recoveryBufferSize = recoveryBufferSize;

        this.sessionActivityMonitor = sessionActivityMonitor;
        this.topicRouting = topicRouting;
        this.connectionHandshakeEventListener = connectionHandshakeEventListner;

        // The context gives the adapter the session's protocol version, conversations and client
        // type, and runs inbound service requests.
        V4ClientInboundServiceContext context = new V4ClientInboundServiceContext();
        serviceAdapter = new ServiceAdapter<>(serviceRegistry, serviceDefinitions, serialisers, context);
        // The locator sends outbound commands through send, which drops them while no connection
        // exists.
        commandServiceLocator = new V4ServiceLocator(this, serialisers, this::send);
    }

    @Override
    public void connect(
        ProtocolVersion requestedProtocol,
        InternalConnectionType connectionType,
        String principal,
        Credentials credentials,
        Map<String, String> sessionProperties) {

        doConnect(requestedProtocol, connectionType, principal, credentials, sessionProperties, null);
    }

    @Override
    public void connectReverse(
        NetworkChannel networkChannel,
        ProtocolVersion requestedProtocol,
        InternalConnectionType connectionType,
        String principal,
        Credentials credentials,
        Map<String, String> sessionProperties) {

        doConnect(requestedProtocol, connectionType, principal, credentials, sessionProperties, networkChannel);
    }

    private void doConnect(
        ProtocolVersion requestedProtocol,
        InternalConnectionType connectionType,
        String principal,
        Credentials credentials,
        Map<String, String> sessionProperties,
        NetworkChannel networkChannel) {

        LOG.trace("connecting {}", this);

        // The request asks for every unified capability and carries reconnectionTimeout, so the
        // server learns how long this client may take to reconnect.
        final ConnectionRequest request = new ConnectionRequest(
            requestedProtocol,
            connectionType,
            ConnectionCapabilities.UNIFIED_ALL_CAPABILITIES,
            principal,
            credentials,
            sessionProperties,
            reconnectionTimeout);

        try {
            // Create a connection using a given factory
            final OutboundConnectionFactory.PendingConnection conn =
                networkChannel == null
                    ? connectionFactory.connectMessageChannel(serverDetails, request, connectionHandshakeEventListener)
                    : connectionFactory.connectReverseMessageChannel(
                    serverDetails.get(0),
                    request,
                    connectionHandshakeEventListener,
                    networkChannel);

            // The principal is recorded before the response arrives; if the handshake then fails,
            // the session is still marked CLOSED_FAILED by connectionFailed.
            setPrincipal(principal);

            // Get the response from the server
            connectionResponse = conn.getResponse();
            // Callbacks and the message handler are bound here, so loss, closure and inbound
            // traffic are only reported once this call returns a connection.
            connection = conn.createConnection(
                queueConfiguration,
                recoveryBufferSize,
                new ConnectionCallbacksImpl(),
                new MessageHandlerImpl(),
                topicRouting);

            suppliedSessionProperties = sessionProperties;
        }
        catch (SessionException e) {
            // The session is failed before the exception reaches the caller, so listeners see
            // CLOSED_FAILED first.
            connectionFailed(e);
            throw e;
        }
        catch (IOException e) {
            connectionFailed(e);
            // Plain I/O failures reach the caller wrapped as
            // SessionEstablishmentTransientException, the same type the reconnection path treats
            // as transient.
            throw new SessionEstablishmentTransientException(e);
        }

        // The activity monitor starts watching only after the handshake succeeds; a failed connect
        // never registers a connection with it.
        sessionActivityMonitor.onNewConnection(connection);

        // Closing by the client closes the transport exactly once, after which the listener
        // removes itself so later state changes are ignored.
        addListener(new InternalSession.InternalSessionListener() {
            @Override
            public void onSessionEvent(InternalSession self, Session.State oldState, Session.State newState) {
                if (newState == Session.State.CLOSED_BY_CLIENT) {
                    connection.close();
                    removeListener(this);
                }
            }
        });

        setState(Session.State.CONNECTED_ACTIVE);
    }

    private void connectionFailed(Exception e) {
        LOG.debug("Failed to start session {}", this, e);
        setState(Session.State.CLOSED_FAILED);
    }

    /**
     * Splits topic traffic by its message type byte and forwards the topic id and body to topic
     * routing.
     */
    private void messageFromServer(ClientTopicMessage message) {
        final byte messageType = message.getMessageType();
        final int topicId = message.getTopicId();

        // 5 is a delta message, 4 is a value message
        if (messageType == 5) {
            topicRouting.notifyDelta(this, topicId, message.getBodyShared());
        }
        else {
            // With assertions disabled, any type other than 5 is routed as a value.
            assert messageType == 4 : messageType;
            topicRouting.notifyValue(this, topicId, message.getBody());
        }
    }

    /**
     * Callbacks from the connection, handling loss and reconnection.
     *
     */
    private final class ConnectionCallbacksImpl implements OutboundConnectionCallbacks {

        /**
         * Set while the session is recovering and cleared when a reconnect succeeds; access is
         * under this callbacks object's monitor.
         */
        @GuardedBy("this")
        private ScheduledFuture<?> scheduledReconnectTimeout;

        @Override
        public void onLost(int sequence) {
            // Shares the monitor with the success block in start, so scheduling and cancelling the
            // timeout cannot interleave.
            synchronized (this) {
                sessionActivityMonitor.onConnectionClosed();

                // When reconnection is disabled (timeout zero or less) and the move to
                // CLOSED_FAILED succeeds, the connection is closed and no attempt is started.
                if (reconnectionTimeout <= 0 && setState(Session.State.CLOSED_FAILED)) {
                    LOG.info("RECONNECT_DISABLED", connection);
                    connection.close();
                    return;
                }

                // The timeout is only scheduled when setState reports the change into
                // RECOVERING_RECONNECT; with a timeout of 60000 the session fails a minute after
                // the loss unless a reconnect succeeds first.
                if (setState(Session.State.RECOVERING_RECONNECT)) {
                    LOG.trace("{}: scheduling timeout", V4InternalSession.this);
                    scheduledReconnectTimeout = threadPools.getBackgroundThreadPool().schedule(
                        this::onReconnectTimeout,
                        reconnectionTimeout,
                        TimeUnit.MILLISECONDS);
                }
            }

            // Attempt to reconnect on a background thread.
            threadPools.getBackgroundThreadPool().execute(
                () -> reconnectionStrategy.performReconnection(new ReconnectionAttemptImplementation(sequence)));
        }

        /**
         * Fires on a background thread after reconnectionTimeout milliseconds; the setState check
         * means only a session that still moves to CLOSED_FAILED has its connection closed here.
         */
        private void onReconnectTimeout() {
            if (setState(Session.State.CLOSED_FAILED)) {
                LOG.info("RECONNECT_TIMEOUT_REACHED", connection);
                connection.close();
            }
        }

        /**
         * The error handler gets a supplier of the reason name, and only when this call is the one
         * that fails the session; the monitor is stopped either way.
         */
        @Override
        public void onMaximumMessageSizeExceeded() {
            if (setState(Session.State.CLOSED_FAILED)) {
                getErrorHandler().notifyError(MessageChannelClosedReason.MESSAGE_TOO_LARGE::name);
            }
            stopActivityMonitor();
        }

        /**
         * A server close is logged only if it changes the state, but the activity monitor is
         * stopped in both cases.
         */
        @Override
        public void onClosed() {
            if (setState(Session.State.CLOSED_BY_SERVER)) {
                LOG.debug("{}: serverDisconnected", V4InternalSession.this);
            }
            stopActivityMonitor();
        }

        /**
         * Synchronized on the same monitor as onLost and the reconnect success block, so monitor
         * start and stop calls do not overlap.
         */
        private synchronized void stopActivityMonitor() {
            sessionActivityMonitor.onConnectionClosed();
        }

        /**
         * Wraps one attempt number for the strategy; start tries the reconnect and abort gives up
         * on the session.
         */
        private final class ReconnectionAttemptImplementation implements ReconnectionStrategy.ReconnectionAttempt {

            private final int theAttempt;

            private ReconnectionAttemptImplementation(int attempt) {
                this.theAttempt = attempt;
            }

            @Override
            public int getAttempt() {
                return theAttempt;
            }

            @Override
            public void start() {
                // An attempt only proceeds while the session is still recovering; if it has
                // meanwhile closed or failed, the attempt aborts instead.
                if (getState() == Session.State.RECOVERING_RECONNECT) {
                    LOG.debug("{}: attempting reconnect", V4InternalSession.this);

                    try {
                        // Blocks until the reconnect completes or throws; onReconnection inspects
                        // the server's reply before the session is reactivated.
                        connection.reconnect(this::onReconnection);

                        synchronized (ConnectionCallbacksImpl.this) {
                            // The monitor is restarted only if the session was not closed while
                            // the reconnect was in progress.
                            if (!getState().isClosed()) {
                                sessionActivityMonitor.onNewConnection(connection);
                            }

                            // Returning to CONNECTED_ACTIVE cancels the pending failure timeout so
                            // it cannot close the recovered session.
                            if (setState(Session.State.CONNECTED_ACTIVE)) {
                                LOG.trace("{}: clearing timeout", V4InternalSession.this);
                                scheduledReconnectTimeout.cancel(true);
                                scheduledReconnectTimeout = null;
                            }
                        }
                    }
                    // Only the transport-layer exceptions and "internal server error" exceptions
                    // are treated as transient.
                    // All application-specific exceptions should be treated as permanent and no more
                    // reconnection attempts should be made
                    catch (IOException | SessionEstablishmentTransientException ex) {
                        logTransientException(ex);
                        // Retries with the next number: a loss reported as sequence 1 whose
                        // attempt fails with an IOException leads to onLost(2), and the strategy
                        // sees attempt 2.
                        onLost(theAttempt + 1);
                    }
                    catch (IllegalStateException ex) {
                        if (getState().isClosed()) {
                            // connection closed during reconnect after the initial
                            // check so just return
                            LOG.debug("{}: closed during reconnection", V4InternalSession.this);
                        }
                        else {
                            throw ex;
                        }
                    }
                    catch (SessionException ex) {
                        if (LOG.isWarnEnabled()) {
                            LOG.warn("RECONNECT_REJECTED_BY_SERVER",
                                connection, ex.getLocalizedMessage());
                        }
                        abort();
                    }
                }
                else {
                    abort();
                }
            }

            /**
             * For the well-known network failures the warning carries only the message and cause
             * class, such as "message : ConnectException" for a transient exception wrapping a
             * refused connection; other failures are logged with the stack trace.
             */
            private void logTransientException(Exception ex) {
                if (LOG.isWarnEnabled()) {
                    // These exceptions do not represent an error in normal operation
                    // and so the stack trace is not required
                    final Throwable cause = ex.getCause();
                    if (isStackTraceSuppressed(cause) || isStackTraceSuppressed(ex)) {
                        final String message;
                        if (cause != null) {
                            message = ex.getLocalizedMessage() + " : " + cause.getClass().getSimpleName();
                        }
                        else {
                            message = ex.getLocalizedMessage();
                        }
                        LOG.warn("RECONNECT_FAILED", connection, message);
                    }
                    else {
                        LOG.warn("RECONNECT_FAILED",
                            connection, ex.getLocalizedMessage(), ex);
                    }
                }
            }

            /**
             * A null argument returns false, so a missing cause does not by itself suppress the
             * stack trace.
             */
            private boolean isStackTraceSuppressed(Throwable ex) {
                return ex instanceof ServerInitializingException
                    || ex instanceof ConnectException
                    || ex instanceof SocketTimeoutException
                    || ex instanceof ClosedChannelException
                    || ex instanceof UnresolvedAddressException
                    || ex instanceof EOFException;
            }

            /**
             * When the server reports message loss, pending conversations are failed with a
             * ClusterRoutingException and every topic subscription is dropped, since the new
             * server does not hold the old state.
             */
            private void onReconnection(ConnectionResponse reconnectionResponse) {
                if (reconnectionResponse.getCode() == ResponseCode.RECONNECTED_WITH_MESSAGE_LOSS) {
                    replaceConversationSet(new ClusterRoutingException(
                        "Operation cancelled because session reconnected to a different server"));
                    topicRouting.notifyUnsubscriptionOfAllTopics();
                }
            }

            /**
             * Fails the session and closes the connection whether or not the state change
             * succeeded.
             */
            @Override
            public void abort() {
                setState(Session.State.CLOSED_FAILED);
                connection.close();
            }
        }
    }

    /**
     * Called for each message decoded from the connection.
     */
    final class MessageHandlerImpl implements OutboundConnectionMessageHandler {

        @SuppressWarnings("synthetic-access")
        @Override
        public void handleMessage(Message message, OutboundConnection outbound) throws ParseMessageException {
            LOG.trace("{}: messageFromServer - {}", this, message);

            try {
                // Flow measurement is turned off for this thread while the message is dispatched
                // and turned back on in the finally block, even when a ParseMessageException is
                // thrown.
                ConversationSetFlowMeasurement.disableForThread();
                if (message instanceof ClientTopicMessage) {
                    messageFromServer((ClientTopicMessage) message);
                }
                else if (message instanceof ServiceMessage) {
                    handleServiceMessage((ServiceMessage) message);
                }
                else if (message instanceof AbortNotificationMessage) {
                    // An abort notification from the server aborts this connection instead of
                    // being passed to the session.
                    outbound.abort();
                }
                else {
                    // Any other message type is reported as a parse failure to the connection.
                    throw new ParseMessageException("Unknown message type: " + message);
                }
            }
            finally {
                ConversationSetFlowMeasurement.enableForThread();
            }
        }
    }

    /**
     * Replies produced by the service adapter go out through send on the current connection.
     */
    private void handleServiceMessage(ServiceMessage message) throws ParseMessageException {
        serviceAdapter.handleServiceMessage(this, this::send, message);
    }

    private void send(Message m) {
        // Reads the volatile field once so the null check and the send use the same connection;
        // before a successful connect the message is dropped.
        final OutboundConnection c = connection;
        if (c != null) {
            c.sendMessage(m);
        }
    }

    OutboundConnection getConnection() {
        return connection;
    }

    @Override
    public ServiceLocator getServiceLocator() {
        return commandServiceLocator;
    }

    @Override
    public void onSystemPing() {
        sessionActivityMonitor.onSystemPing();
    }

    @Override
    public InternalSessionId getSessionId() {
        // Null until a handshake has stored a response.
        return connectionResponse != null ? connectionResponse.getSessionId() : null;
    }

    @Override
    public ProtocolVersion getProtocolVersion() {
        return connectionResponse != null ? connectionResponse.getProtocolVersion() : null;
    }

    @Override
    public Map<String, String> getProposedSessionProperties() {
        // Returns the properties given to the last successful connect, or null if none has
        // succeeded.
        return suppliedSessionProperties;
    }

    @Override
    public String toString() {
        return String.format("V4InternalSession [%s, %s]", getState(), connection);
    }

    /**
     * Stateless, so one instance is created per session in the constructor.
     */
    private static final class V4ClientInboundServiceContext implements InboundServiceContext<InternalSession> {

        @Override
        public ProtocolVersion getProtocolVersion(InternalSession session) {
            return session.getProtocolVersion();
        }

        @Override
        public ConversationSet getConversations(InternalSession session) {
            return session.getConversations();
        }

        @Override
        public ClientType getClientType(InternalSession session) {
            // The client type comes from ConnectionTypeProvider, not from the session passed in.
            return ConnectionTypeProvider.clientType();
        }

        @Override
        public <C, R> CompletionStage<R> onRequest(
            int serviceId,
            Service<C, R, ? super InternalSession> service,
            InternalSession session,
            IBytesInputStream input,
            ReadSerialiser<C> requestSerialiser) throws IOException {

            // The request body is deserialised here, and the service's completion stage is
            // returned without waiting on it.
            return service.onRequest(session, requestSerialiser.read(input));
        }

        @Override
        public String toString() {
            return "Client service context";
        }

    }
}
