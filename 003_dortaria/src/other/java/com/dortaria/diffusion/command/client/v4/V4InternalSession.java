/*
 * Adapts a V4 ServerConnection to the internal session model. The constructor builds one
 * V4ClientConnectionImpl and passes it, through a V4ClientConnectionAdapter, to the service
 * adapter and the service locator, and hooks each service later added to the registry into that
 * service adapter. connect must run first: it installs a ConnectionListener, opens the connection,
 * parses the returned client ID into the session ID and moves to CONNECTED_INITIALISING; start
 * then moves to CONNECTED_ACTIVE. Failed sends and subscriptions on the inner connection, and
 * server disconnects, move the session to a closed state.
 */
package com.dortaria.diffusion.command.client.v4;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.AuthorisationException;
import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.ServerConnection;
import com.dortaria.diffusion.api.ServerConnectionListener;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.TopicListener;
import com.dortaria.diffusion.api.topic.TopicStatus;
import com.dortaria.diffusion.client.internal.routing.TopicRouting;
import com.dortaria.diffusion.client.internal.services.MutableServiceRegistry;
import com.dortaria.diffusion.client.internal.session.AbstractInternalSession;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.session.SessionSecurityException;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.v4.V4ServiceTopic;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.session.impl.SessionIdImpl;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * V4 connector to the server.
 *
 */
@ThreadSafe
final class V4InternalSession extends AbstractInternalSession {

    /**
     * Logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(V4InternalSession.class);

    /**
     * The underlying V4 server connection
     */
    private final ServerConnection connection;
    private final ServiceLocator commandServiceLocator;
    private final V4TopicRouting topicRouting;
    /**
     * Null until connect succeeds; volatile so that a value set by the connecting thread is seen
     * by threads calling getSessionId.
     */
    private volatile SessionId sessionId = null;
    private final V4ServiceAdapter v4ServiceAdapter;


    /**
     * Creates the client session against an existing {@link ServerConnection}.
     *
     * @param connection The V4 server connection.
     * @param serverURL The server URL.
     * @param principal The principal.
     * @param serialisers The serialisation context.
     * @param conversations The conversation set.
     * @param serviceRegistry The service registry.
     */
    /* package */ V4InternalSession(
            ServerConnection connection,
            String serverURL,
            String principal,
            SerialisationContext serialisers,
            ConversationSet conversations,
            MutableServiceRegistry serviceRegistry) {
        super(serverURL, principal, conversations);
        this.connection = connection;

        // A single connection implementation backs both the adapter and the locator, so every
        // outgoing message and subscription goes through the same failure handling that closes the
        // session.
        final V4ClientConnection v4ClientConnection = new V4ClientConnectionImpl();
        // The adapter acts as both the recipient and the message factory for the service adapter;
        // the messages it creates are for the V4 topic name "@".
        V4ClientConnectionAdapter connectionAdapter = new V4ClientConnectionAdapter(v4ClientConnection);
        // The context hands back this session and the same adapter for any message source.
        v4ServiceAdapter = new V4ServiceAdapter(
                serialisers,
                conversations,
                connectionAdapter,
                new V4ClientServiceContext(this, connectionAdapter));
        commandServiceLocator =
                new V4ServiceLocator(
                        this,
                        v4ClientConnection,
                        serialisers,
                        connectionAdapter,
                        v4ServiceAdapter);
        // Routing keeps a reference to this session; incoming topic messages reach it through
        // ConnectionListener.messageFromServer.
        topicRouting = new V4TopicRouting(this);

        // Whenever a service is added to the service registry, ensure
        // that it is hooked into the v4 service adapter.
        serviceRegistry.addListener(new MutableServiceRegistry.Listener() {
            @Override
            public void service(
                    ServiceDefinition<?, ?> definition,
                    CommandService<?, ?, InternalSession> service) {
                v4ServiceAdapter.addService(definition, service);
            }
        });
    }

    /**
     * Connects to the server, registering a {@link ServerConnectionListener} to listen for
     * updates within the session, and sets the state to initialising.
     *
     * @throws SessionSecurityException if the authorisation is insufficient
     * @throws SessionClosedException if the connection fails
     */
    @Override
    public void connect() {
        LOG.trace("connecting {}", this);
        // The listener is installed before connecting, so server callbacks raised once the
        // connection is up reach this session.
        connection.setListener(new ConnectionListener());
        String clientID;
        try {
            clientID = connection.connect();
        } catch (AuthorisationException e) {
            LOG.debug("Insufficient authorisation to start session {}", this, e);
            throw new SessionSecurityException(e);
        } catch (APIException e) {
            LOG.debug("Failed to start session {}", this, e);
            setState(Session.State.CLOSED_FAILED);
            throw new SessionClosedException(e);
        }

        // The V4 connection is closed only when the client itself closes the session; the listener
        // then removes itself, so later state changes no longer reach it.
        addListener(
            new InternalSession.InternalSessionListener() {
                            @Override
                            public void onSessionEvent(
                                    InternalSession self,
                                    Session.State oldState,
                                    Session.State newState) {
                                if (newState == Session.State.CLOSED_BY_CLIENT) {
                                    connection.close();
                                    removeListener(this);
                                }
                            }
                        });

        // Assigned before the state change, so code that reacts to CONNECTED_INITIALISING can
        // already read the session ID parsed from the client ID that connect returned.
        sessionId = SessionIdImpl.parseString(clientID);
        setState(Session.State.CONNECTED_INITIALISING);
    }

    @Override
    public boolean start() {
        // Asks setState to move to CONNECTED_ACTIVE under the IS_INITIALISING constraint, that is
        // only from the initialising state that connect sets, and returns its boolean as is;
        // calling start before connect or a second time therefore does not activate the session.
        return setState(AbstractInternalSession.CurrentStateConstraint.IS_INITIALISING, Session.State.CONNECTED_ACTIVE);
    }

    @Override
    public ServiceLocator getServiceLocator() {
        return commandServiceLocator;
    }

    @Override
    public TopicRouting getTopicRouting() {
        return topicRouting;
    }

    @Override
    public SessionId getSessionId() {
        return sessionId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return String.format("V4InternalSession [%s, %s]", this.getState(), this.connection);
    }

    /**
     * ConnectionListener for a {@link V4InternalSession}. In the event of an
     * unexpected disconnect from the server it forces the state of the session
     * as closed by server. Otherwise it means that we hit a protocol error
     * and throw an assertion error.
     *
     */
    final class ConnectionListener implements ServerConnectionListener {

        @Override
        public void serverConnected(ServerConnection serverConnection) {
            LOG.trace("{}: serverConnected", this);
        }

        @Override
        public void messageFromServer(ServerConnection serverConnection, TopicMessage message) {
            // Messages on service topics are dropped with a debug log; only ordinary topic
            // messages are passed on to topic routing.
            if (V4ServiceTopic.isServiceTopic(message.getTopicName())) {
                LOG.debug("{}: Ignoring unexpected service topic message: {}", this, message);
                return;
            }
            LOG.trace("{}: messageFromServer - {}", this, message);
            topicRouting.messageFromServer(message);
        }

        /**
         * Logs topic status changes.
         */
        @Override
        public void serverTopicStatusChanged(
                ServerConnection serverConnection, String topicPath, TopicStatus status) {
            // Three arguments are passed as an Object array, matching the SLF4J trace overload
            // that takes an array.
            LOG.trace("{}: serverTopicStatusChanged - {} {}", new Object[] {this, topicPath, status});
        }

        /**
         * Rejected credentials are a protocol error.
         */
        @Override
        public void serverRejectedCredentials(ServerConnection serverConnection, Credentials credentials) {
            // The session never expects this callback, so it raises AssertionError on the calling
            // thread rather than changing state.
            throw new AssertionError("Protocol error: unexpected serverRejectedCredentials("
                    + serverConnection + ", " + credentials + ")");
        }

        /**
         * server has disconnected.
         */
        @Override
        public void serverDisconnected(ServerConnection serverConnection) {
            LOG.trace("{}: serverDisconnected", this);
            // Any disconnect reported by the connection marks the session CLOSED_BY_SERVER.
            setState(Session.State.CLOSED_BY_SERVER);
        }

        @Override
        public String toString() {
            return "ConnectionListener for " + V4InternalSession.this;
        }

    }

    /**
     * V4ClientConnection implementation for a {@link V4InternalSession}.
     *
     */
    final class V4ClientConnectionImpl implements V4ClientConnection {

        /**
         * Add a topic listener.
         */
        @Override
        public void addTopicListener(TopicListener listener, String topicPath) {
            LOG.trace("{}.addTopicListener({}, {})", new Object[] {this, listener, topicPath});
            try {
                connection.addTopicListener(listener, topicPath);
            } catch (APIException ex) {
                // Listener failures are rethrown as IllegalArgumentException, as
                // V4ClientConnection declares, without changing the session state.
                throw new IllegalArgumentException(ex);
            }
        }

        /**
         * Remove a topic listener.
         */
        @Override
        public void removeTopicListener(TopicListener listener) {
            LOG.trace("{}.removeTopicListener({})", this, listener);
            connection.removeTopicListener(listener);
        }

        /**
         * Factory method for creating TopicMessages.
         */
        @Override
        public TopicMessage createDeltaMessage(String topicName) {
            try {
                return connection.createDeltaMessage(topicName);
            } catch (MessageException e) {
                // A MessageException here is treated as impossible, so it surfaces as
                // AssertionError rather than as a session error.
                throw new AssertionError(e);
            }
        }

        /**
         * {@inheritDoc}
         *
         * @throws SessionClosedException if the message cannot be sent
         */
        @Override
        public void send(TopicMessage tm) {
            // Two paths count as failure: send returning false, which leaves cause null, and a
            // thrown APIException, which becomes the cause. Either one moves the session to
            // CLOSED_FAILED and throws SessionClosedException, so a single failed message ends the
            // session.
            boolean failed = false;
            APIException cause = null;
            try {
                failed = !connection.send(tm);
                LOG.trace("{}.send({}) returned {}", new Object[] {this, tm, failed});
            } catch (APIException e) {
                LOG.debug("Failed to send message", e);
                failed = true;
                cause = e;
            }
            if (failed) {
                setState(Session.State.CLOSED_FAILED);
                throw new SessionClosedException(cause);
            }
        }

        @Override
        public void subscribe(String topicPath) {
            LOG.trace("{}.subscribe({})", this, topicPath);
            try {
                // A failed subscription closes the session as CLOSED_FAILED, the same way a failed
                // send does.
                connection.subscribe(topicPath);
            } catch (APIException e) {
                LOG.debug("Failed to subscribe to topic {}", topicPath, e);
                setState(Session.State.CLOSED_FAILED);
                throw new SessionClosedException(e);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            return "V4ClientConnection for " + connection;
        }

    }

}
