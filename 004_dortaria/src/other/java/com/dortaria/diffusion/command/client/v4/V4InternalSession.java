/*
 * Runs one client session over a single outbound connection. connect sends a connection request,
 * stores the session id and negotiated protocol version from the response, builds the connection
 * with this class's callbacks and message handler, and then marks the session CONNECTED_ACTIVE.
 * Inbound traffic passes through MessageHandlerImpl: topic values and deltas go to topicRouting,
 * fetch replies go to the conversation set, and service messages go to the V4ServiceAdapter.
 * Outbound commands from the adapter and from the V4ServiceLocator go through one shared
 * SenderImpl, which writes to whatever the connection field holds when it is called. When the
 * connection is lost, the session moves to RECOVERING_RECONNECT, may start a give-up timer, and
 * passes a reconnection attempt to the ReconnectionStrategy on a background thread.
 */
package com.dortaria.diffusion.command.client.v4;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.api.internal.connection.InternalServerDetails;
import com.dortaria.diffusion.api.internal.topic.TopicAliasMap;
import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.internal.routing.TopicRouting;
import com.dortaria.diffusion.client.internal.services.MutableServiceRegistry;
import com.dortaria.diffusion.client.internal.session.AbstractInternalSession;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.internal.session.SessionConversationSetFactory;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionEstablishmentException;
import com.dortaria.diffusion.client.session.SessionSecurityException;
import com.dortaria.diffusion.client.session.reconnect.ReconnectionStrategy;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.serialisers.SerialiserVersionLookup;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.v4.V4ConversationIdHeadersTunnel;
import com.dortaria.diffusion.comms.connection.AuthenticationException;
import com.dortaria.diffusion.comms.connection.CascadeEventListener;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.FatalConnectionException;
import com.dortaria.diffusion.comms.connection.OutboundConnection;
import com.dortaria.diffusion.comms.connection.OutboundConnectionCallbacks;
import com.dortaria.diffusion.comms.connection.OutboundConnectionFactory;
import com.dortaria.diffusion.comms.connection.OutboundConnectionMessageHandlerImpl;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.response.ResponseCode;
import com.dortaria.diffusion.connection.activity.monitor.SessionActivityMonitor;
import com.dortaria.diffusion.content.ContentImpl;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.flowcontrol.ConversationSetFlowMeasurement;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.message.ClientTopicMessage;
import com.dortaria.diffusion.message.CommandLoadMessage;
import com.dortaria.diffusion.message.DeltaMessage;
import com.dortaria.diffusion.message.FetchReplyMessage;
import com.dortaria.diffusion.message.InternalMessage;
import com.dortaria.diffusion.message.MessageChannelClosedReason;
import com.dortaria.diffusion.message.ParseMessageException;
import com.dortaria.diffusion.message.Sender;
import com.dortaria.diffusion.message.ServiceMessage;
import com.dortaria.diffusion.message.TopicLoadMessage;
import com.dortaria.diffusion.messagequeue.OutboundQueueConfiguration;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.diffusion.utils.function.Consumer;
import com.dortaria.diffusion.v4.SessionDisconnectedException;
import com.dortaria.diffusion.v4.services.V4ServiceContext;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link InternalSession} implementation.
 *
 */
@ThreadSafe
final class V4InternalSession extends AbstractInternalSession {
    private static final Logger LOG =
            LoggerFactory.getLogger(V4InternalSession.class);

    private final OutboundConnectionFactory connectionFactory;
    private final ServiceLocator commandServiceLocator;
    private final TopicRouting topicRouting;
    private final CascadeEventListener cascadeEventListener;
    /**
     * Null until connect has read the server's response; volatile so that getSessionId callers on
     * other threads see the value once it is written.
     */
    private volatile InternalSessionId sessionId = null;
    /**
     * Null before connect. V4ClientServiceContext and V4ServiceLocator read it when they build and
     * send commands, so they depend on connect having run first.
     */
    private volatile ProtocolVersion protocolVersion = null;

    /** The adapter through which SR substrate messages are handled and created. */
    private final V4ServiceAdapter v4ServiceAdapter;

    private final OutboundQueueConfiguration queueConfiguration;

    /**
     * Written in connect and read without locking by SenderImpl, the callbacks, the close listener
     * and toString. While it is null, SenderImpl drops outgoing messages.
     */
    private volatile OutboundConnection connection;

    private final List<InternalServerDetails> serverDetails;

    private final ReconnectionStrategy reconnectionStrategy;

    private final CommonThreadPools threadPools;

    /**
     * Milliseconds. It is sent in the ConnectionRequest and also sets the delay before a lost
     * session is failed; a negative value means no give-up timer is scheduled.
     */
    private final int reconnectionTimeout;

    private final SessionActivityMonitor sessionActivityMonitor;

    /**
     * Turns the headers of a fetch reply back into the conversation id that identifies the waiting
     * request.
     */
    private final V4ConversationIdHeadersTunnel v4HeadersTunnel = new V4ConversationIdHeadersTunnel();

    private final int recoveryBufferSize;

    V4InternalSession(
        OutboundConnectionFactory connectionFactory, CommonThreadPools threadPools,
        SerialiserVersionLookup serialiserLookup, SerialisationContext serialisers,
        SessionConversationSetFactory conversationSetFactory, ConversationSet conversations,
        ConversationSetFlowMeasurement conversationFlowMeasurement, MutableServiceRegistry serviceRegistry,
        OutboundQueueConfiguration queueConfiguration, List<InternalServerDetails> serverDetails,
        ReconnectionStrategy reconnectionStrategy, int reconnectionTimeout, int recoveryBufferSize,
        SessionActivityMonitor sessionActivityMonitor, TopicRouting topicRouting,
        CascadeEventListener cascadeEventListener) {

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
        this.cascadeEventListener = cascadeEventListener;

        // One Sender is shared by the adapter's service context and the locator, so every outgoing
        // command goes through the same connection field.
        final Sender recipient = new SenderImpl();
        this.v4ServiceAdapter =
            new V4ServiceAdapter(
                serialiserLookup,
                serialisers,
                this,
                new V4ClientServiceContext(recipient));

        this.commandServiceLocator = new V4ServiceLocator(this, serialiserLookup, serialisers, recipient, v4ServiceAdapter);

        // Services registered with the registry are added to the adapter
        serviceRegistry.addListener(new MutableServiceRegistry.Listener() {
            @Override
            public void service(ServiceDefinition definition, CommandService service) {
                v4ServiceAdapter.addService(definition, service);
            }
        });
    }

    /**
     * If authentication fails or an I/O error occurs, the state becomes CLOSED_FAILED and a
     * SessionSecurityException or SessionEstablishmentException is thrown. In that case the close
     * listener is never added and CONNECTED_ACTIVE is never reached.
     */
    @Override
    public void connect(
        ProtocolVersion requestedProtocol, String principal, Credentials credentials) {

        LOG.trace("connecting {}", this); //$NON-NLS-1$

        // The same request object is passed to connectMessageChannel and to createConnection
        // below.
        final ConnectionRequest request = new ConnectionRequest(
                requestedProtocol, InternalConnectionType.JAVA_CLIENT,
                ConnectionCapabilities.UNIFIED_ALL_CAPABILITIES, principal, credentials, null, reconnectionTimeout);

        try {

            final OutboundConnectionFactory.PendingConnection pendingConnection =
                connectionFactory.connectMessageChannel(serverDetails, request, new TopicAliasMap(), cascadeEventListener);

            // Store the session identity.
            sessionId = pendingConnection.getResponse().getIdentity().toSessionId();
            // Store the protocol version negotiated for use in service references.
            protocolVersion = pendingConnection.getResponse().getProtocolVersion();

            connection =
                pendingConnection.createConnection(
                    serverDetails,
                    request,
                    queueConfiguration,
                    recoveryBufferSize,
                    new ConnectionCallbacksImpl(),
                    new MessageHandlerImpl(),
                    cascadeEventListener,
                    topicRouting);
        }
        catch (AuthenticationException e) {
            LOG.debug("Insufficient authorisation to start session {}", this, e); //$NON-NLS-1$
            setState(Session.State.CLOSED_FAILED);
            throw new SessionSecurityException(e);
        }
        catch (IOException e) {
            LOG.debug("Failed to start session {}", this, e); //$NON-NLS-1$
            setState(Session.State.CLOSED_FAILED);
            throw new SessionEstablishmentException(e);
        }

        // Activity monitoring is told about the connection only after it exists; the catch blocks
        // above exit by throwing, so execution never reaches this line without a connection.
        sessionActivityMonitor.onNewConnection(connection);

        // Ties closing the connection to the CLOSED_BY_CLIENT transition. The listener removes
        // itself the first time it fires, so it closes the connection at most once.
        addListener(new InternalSession.InternalSessionListener() {
            @Override
            public void onSessionEvent(InternalSession self, State oldState, final State newState) {

                if (newState == State.CLOSED_BY_CLIENT) {
                    connection.close();
                    removeListener(this);
                }
            }
        });

        setPrincipal(principal);
        // The session becomes active as the last step, after the connection, the monitor and the
        // close listener are all in place.
        setState(Session.State.CONNECTED_ACTIVE);

    }

    /**
     * Completes the conversation named by the reply headers and hands it the topic path and the
     * raw reply bytes as Content.
     */
    private void messageFromServer(FetchReplyMessage fetchReplyMessage) {

        getConversations()
            .respond(v4HeadersTunnel.fromHeaders(fetchReplyMessage.getHeaders()),
                     fetchReplyMessage.getTopicPath(),
                     new ContentImpl(fetchReplyMessage.asBytes()));

    }

    /**
     * A topic load is a full value addressed by topic path, so it goes to notifyValue.
     */
    private void messageFromServer(TopicLoadMessage topicLoad) {

        String topicPath = topicLoad.getTopicPath();
        Content content = new ContentImpl(topicLoad.asBytes());
        LOG.trace("inform content listeners: {} {}", topicPath, content); //$NON-NLS-1$
        topicRouting.notifyValue(this, topicPath, content);

    }

    /**
     * Same route as a topic load, except the bytes go to notifyDelta because they carry a delta.
     */
    private void messageFromServer(DeltaMessage delta) {

        String topicPath = delta.getTopicPath();
        final Content content = new ContentImpl(delta.asBytes());
        LOG.trace("inform content listeners: {} {}", topicPath, content); //$NON-NLS-1$
        topicRouting.notifyDelta(this, topicPath, content);

    }

    /**
     * Unlike the path-based handlers above, these messages address the topic by a numeric id.
     */
    private void messageFromServer(ClientTopicMessage topicContent) {
        final byte messageType = topicContent.getMessageType();
        final int topicId = topicContent.getTopicId();

        // The body is copied into a new byte array before it is wrapped as Content.
        final Content data = new ContentImpl(topicContent.getBody().toByteArray());

        // Type 5 carries a delta, type 4 a full value
        if (messageType == 5) {
            topicRouting.notifyDelta(this, topicId, data);
        }
        else {
            assert messageType == 4 : (int) messageType;
            topicRouting.notifyValue(this, topicId, data);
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
        return sessionId;
    }

    @Override
    public ProtocolVersion getProtocolVersion() {
        return protocolVersion;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Before connect has run, the connection part prints as null.
        return String.format("V4InternalSession [%s, %s]", getState(), connection); //$NON-NLS-1$
    }

    /**
     * Adaptor onto the {@link OutboundConnectionMessageHandlerImpl}.
     */
    final class MessageHandlerImpl extends OutboundConnectionMessageHandlerImpl {

        /**
         * Dispatches on the message class; anything not matched falls through to the base handler.
         * Because the checks run in order, the first matching instanceof test decides the branch.
         */
        @Override
        public void handleMessage(InternalMessage message, OutboundConnection outbound)
            throws ParseMessageException {
            LOG.trace("{}: messageFromServer - {}", this, message); //$NON-NLS-1$

            try {

                // Flow measurement is switched off on this thread while the message is handled,
                // and the finally block switches it back on even if a handler throws
                // ParseMessageException.
                ConversationSetFlowMeasurement.disableForThread();

                if (message instanceof ClientTopicMessage) {
                    messageFromServer((ClientTopicMessage) message);
                }
                else if (message instanceof ServiceMessage) {
                    v4ServiceAdapter.handleServiceMessage((ServiceMessage) message);
                }
                else if (message instanceof DeltaMessage) {
                    messageFromServer((DeltaMessage) message);
                }
                else if (message instanceof CommandLoadMessage) {
                    // Command load messages are ignored
                }
                else if (message instanceof FetchReplyMessage) {
                    messageFromServer((FetchReplyMessage) message);
                }
                else if (message instanceof TopicLoadMessage) {
                    messageFromServer((TopicLoadMessage) message);
                }
                else {
                    super.handleMessage(message, outbound);
                }
            }
            finally {
                ConversationSetFlowMeasurement.enableForThread();
            }

        }
    }

    /**
     * {@link OutboundConnectionCallbacks} implementation.
     */
    private final class ConnectionCallbacksImpl implements OutboundConnectionCallbacks {
        /**
         * Give-up timer started by the most recent loss. It is cleared when a reconnect succeeds;
         * volatile because the reconnect and the loss handling run on pool threads.
         */
        private volatile ScheduledFuture<?> scheduledReconnectTimeout;

        /**
         * {@inheritDoc}
         */
        @Override
        public void onLost() {

            sessionActivityMonitor.onConnectionClosed();

            if (setState(State.RECOVERING_RECONNECT)) {
                if (reconnectionTimeout >= 0) {
                    // With reconnectionTimeout = 5000, the task runs 5 seconds after the loss. The
                    // connection is closed only if moving to CLOSED_FAILED returns true.
                    scheduledReconnectTimeout =
                        threadPools.getBackgroundThreadPool().schedule(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (setState(State.CLOSED_FAILED)) {
                                        LOG.debug("{}: reconnectionTimeout", V4InternalSession.this); //$NON-NLS-1$
                                        connection.close();
                                    }
                                }
                            }, reconnectionTimeout, TimeUnit.MILLISECONDS);
                }
            }

            // The strategy runs on the background pool rather than on the thread that reported the
            // loss.
            threadPools.getBackgroundThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    reconnectionStrategy.performReconnection(
                            new ReconnectionAttemptImplementation());
                }
            });

        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onMaximumMessageSizeExceeded() {

            sessionActivityMonitor.onConnectionClosed();

            if (setState(State.CLOSED_FAILED)) {
                getErrorHandler().notifyError(new Session.SessionError() {

                    @Override
                    public String getMessage() {
                        return MessageChannelClosedReason.MESSAGE_TOO_LARGE.name();
                    }
                });
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onClosed() {
            sessionActivityMonitor.onConnectionClosed();

            if (setState(State.CLOSED_BY_SERVER)) {
                LOG.debug("{}: serverDisconnected", V4InternalSession.this); //$NON-NLS-1$
            }
        }

        private final class ReconnectionAttemptImplementation
                implements ReconnectionStrategy.ReconnectionAttempt {

            /**
             * {@inheritDoc}
             */
            @Override
            public void start() {
                if (getState() == State.RECOVERING_RECONNECT) {
                    LOG.debug("{}: attempting reconnect", V4InternalSession.this); //$NON-NLS-1$
                    try {
                        // If the server reports that messages were lost, pending conversations are
                        // replaced, so they fail with SessionDisconnectedException, and every
                        // topic subscription is reported as ended.
                        connection.reconnect(new Consumer<ConnectionResponse>() {
                            @Override
                            public void accept(ConnectionResponse connectionResponse) {

                                if (connectionResponse.getCode() == ResponseCode.RECONNECTED_WITH_MESSAGE_LOSS) {
                                    replaceConversationSet(new SessionDisconnectedException());
                                    topicRouting.notifyUnsubscriptionOfAllTopics();
                                }
                            }
                        });
                        sessionActivityMonitor.onNewConnection(connection);
                        // The timer is cancelled only when the move back to CONNECTED_ACTIVE
                        // returns true; cancel(true) is also allowed to interrupt the task if it
                        // is already running.
                        if (setState(State.CONNECTED_ACTIVE)) {
                            // No timeout is scheduled when reconnectionTimeout is negative
                            final ScheduledFuture<?> timeout = scheduledReconnectTimeout;
                            if (timeout != null) {
                                timeout.cancel(true);
                            }
                            scheduledReconnectTimeout = null;
                        }
                    }
                    catch (FatalConnectionException e) {
                        // A fatal error ends recovery: abort fails the session and closes the
                        // connection.
                        LOG.debug("{}: reconnect aborted", V4InternalSession.this, e); //$NON-NLS-1$
                        abort();
                    }
                    catch (IOException e) {
                        // An I/O failure counts as another loss, so onLost queues a fresh attempt
                        // through the strategy.
                        LOG.debug("{}: reconnect failed", V4InternalSession.this, e); //$NON-NLS-1$
                        onLost();
                    }
                }
                else {
                    abort();
                }
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void abort() {
                setState(State.CLOSED_FAILED);
                connection.close();
            }
        }

    }

    /** The sender of commands from the client. */
    private final class SenderImpl implements Sender {
        /**
         * Sends a message to the server.
         *
         * @param tm the message to send.
         */
        @Override
        public void send(InternalMessage tm) {
            final OutboundConnection c = connection;
            if (c != null) {
                c.sendMessage(tm, MessagePriority.NORMAL);
            }
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + " for " + connectionFactory; //$NON-NLS-1$
        }
    }

    /**
     * Ignores the source argument: it always returns the one shared Sender and the session's
     * current protocol version, which is null before connect.
     */
    private final class V4ClientServiceContext implements V4ServiceContext<InternalSession> {

        private final Sender recipient;

        private V4ClientServiceContext(Sender recipient) {
            this.recipient = recipient;
        }

        @Override
        public Sender getRecipient(InternalSession source) {
            return recipient;
        }

        @Override
        public ProtocolVersion getProtocolVersion(InternalSession source) {
            return protocolVersion;
        }
    }
}
