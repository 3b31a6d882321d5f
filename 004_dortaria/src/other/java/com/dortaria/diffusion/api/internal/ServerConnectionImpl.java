/*
 * Client-side server connection that picks a server from the configured connection details, opens
 * an outbound connection with credentials and initial topics, and routes inbound messages to
 * registered listeners. connect copies the server list (shuffled when load balancing) and walks it
 * through selectNextServerDetails and setCurrentServerDetails, calling connectWithCredentials
 * until an attempt succeeds; on an IO failure it moves to the next server only when cascading is
 * enabled. failover continues along the same server list, while reconnect reuses the last outbound
 * connection. The volatile fields lastConnection and theState are read by the sending methods,
 * which send only while connected. Inbound traffic enters through the inner message handler and
 * callback classes, which pass topic messages to topic listeners or the main listener, and
 * dispatch acks, pings, topic removals and rejections by message type.
 */
package com.dortaria.diffusion.api.internal;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.AuthorisationException;
import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.ServerAckListener;
import com.dortaria.diffusion.api.ServerConnection;
import com.dortaria.diffusion.api.ServerConnectionListener;
import com.dortaria.diffusion.api.ServerConnectionState;
import com.dortaria.diffusion.api.client.notify.TopicNotifyTopicHandler;
import com.dortaria.diffusion.api.client.notify.TopicNotifyTopicListener;
import com.dortaria.diffusion.api.client.paging.PagedTopicHandler;
import com.dortaria.diffusion.api.client.paging.PagedTopicListener;
import com.dortaria.diffusion.api.client.service.ServiceTopicHandler;
import com.dortaria.diffusion.api.client.service.ServiceTopicListener;
import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.connection.ConnectionDetails;
import com.dortaria.diffusion.api.connection.ConnectionDetailsListener;
import com.dortaria.diffusion.api.connection.ServerDetails;
import com.dortaria.diffusion.api.internal.ack.ServerAckManager;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.api.internal.connection.InternalServerDetails;
import com.dortaria.diffusion.api.internal.connection.ServerDetailsImpl;
import com.dortaria.diffusion.api.internal.topic.TopicAliasMap;
import com.dortaria.diffusion.api.internal.topic.TopicListeners;
import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.api.message.ServerPingMessage;
import com.dortaria.diffusion.api.message.ServerPingResponseListener;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.TopicInvalidException;
import com.dortaria.diffusion.api.topic.TopicListener;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.api.topic.TopicStatus;
import com.dortaria.diffusion.client.types.impl.CredentialsImpl;
import com.dortaria.diffusion.comms.connection.AuthenticationException;
import com.dortaria.diffusion.comms.connection.CascadeEventListener;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.OutboundConnection;
import com.dortaria.diffusion.comms.connection.OutboundConnectionCallbacks;
import com.dortaria.diffusion.comms.connection.OutboundConnectionFactory;
import com.dortaria.diffusion.comms.connection.OutboundConnectionMessageHandlerImpl;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.identity.SessionIdentity;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.response.ResponseCode;
import com.dortaria.diffusion.data.notify.TopicNotifyTopicHandlerImpl;
import com.dortaria.diffusion.data.paged.PagedTopicHandlerImpl;
import com.dortaria.diffusion.data.service.ServiceTopicHandlerImpl;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.AckMessage;
import com.dortaria.diffusion.message.CredentialsMessage;
import com.dortaria.diffusion.message.DeltaMessage;
import com.dortaria.diffusion.message.FetchMessage;
import com.dortaria.diffusion.message.InternalMessage;
import com.dortaria.diffusion.message.ParseMessageException;
import com.dortaria.diffusion.message.ServerPingMessageImpl;
import com.dortaria.diffusion.message.TopicControlMessage;
import com.dortaria.diffusion.message.TopicLoadMessage;
import com.dortaria.diffusion.message.TopicMessageImpl;
import com.dortaria.diffusion.message.TopicRemovedMessage;
import com.dortaria.diffusion.messagequeue.OutboundQueueConfiguration;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.time.SystemTime;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

/**
 * Subclasses supply the outbound queue configuration for each new connection and decide, through
 * doHandleLostConnection, whether a lost connection is handled by them or reported as a
 * disconnection.
 */
public abstract class ServerConnectionImpl implements InternalServerConnection {

    private static final Logger LOG =
            I18nLogger.getLogger(ServerConnectionImpl.class);

    /**
     * Returned by getIdentity until a connection has been recorded, so connect and the ping
     * listener can always call toString; it has no session, so converting it to a session id
     * throws.
     */
    private static final SessionIdentity NULL_IDENTITY = new SessionIdentity() {

        @Override
        public String toString() {
            return "no session";
        }

        @Override
        public InternalSessionId toSessionId() {
            throw new UnsupportedOperationException();
        }

    };

    private ConnectionDetails theConnectionDetails = null;
    /**
     * Working copy of the connection details' server list, possibly shuffled; it is null outside a
     * server selection and theNextServerIndex is the cursor into it.
     */
    private List<ServerDetails> theServerDetails;
    private int theNextServerIndex;
    /**
     * Object handed to every listener callback; the second constructor makes it this object.
     */
    private final ServerConnection connectionHandle;
    private final String theName;
    private final OutboundConnectionFactory connectionFactory;
    private final InternalConnectionType connectionType;
    private final ConnectionCapabilities capabilities;

    private ServerConnectionListener theListener = null;
    private ServerPingResponseListener thePingListener = null;
    private ServerAckListener theAckListener = null;
    /**
     * Default used by send when a message requiring an ack gives a timeout below 1; setAckTimeout
     * ignores values that are not positive.
     */
    private long theAckTimeout = 1000L;
    private final TopicAliasMap theTopicAliasMap = new TopicAliasMap();
    private final TopicListeners theTopicListeners = new TopicListeners();

    /**
     * Starts from global configuration and is replaced each time setCurrentServerDetails picks a
     * server.
     */
    private long theConnectionTimeout = ConfigManager.getConfig().getTimeouts().getConnectionTimeout();
    /**
     * Null means the topics are derived from the next chosen server or the connection details;
     * once set, later servers in a cascade keep the same value.
     */
    private TopicSet theTopics = null;

    /**
     * Decides in the message handler whether incoming ack requests are answered at once or left
     * pending for acknowledge.
     */
    private boolean thisIsAutoAcknowledging = false;
    /**
     * Timestamp refreshed on every message written or received.
     */
    private long theLastInteraction = 0;
    /**
     * Declared volatile so unsynchronized readers such as getName, isConnected and writeMessage
     * see the latest write.
     */
    private volatile InternalServerDetails currentServerDetails;
    private volatile ServerConnectionState theState = ServerConnectionState.CLOSED;

    /**
     * Never cleared once set, so identity, reconnect and the reconnected flag still refer to the
     * last connection after it closes.
     */
    private volatile OutboundConnection lastConnection;

    /**
     * With no explicit name, getName falls back to the current server details.
     */
    protected ServerConnectionImpl(
            ServerConnectionListener listener,
            InternalConnectionType connectionType,
            ConnectionCapabilities capabilities,
            ServerConnection connectionHandle,
            OutboundConnectionFactory connectionFactory) {
        theListener = listener;
        this.connectionType = connectionType;
        this.capabilities = capabilities;
        this.connectionHandle = connectionHandle;
        this.connectionFactory = connectionFactory;
        this.theName = null;
    }

    /**
     * Constructor used for classes that are both connection and connection handle.
     */
    protected ServerConnectionImpl(
            ServerConnectionListener listener,
            InternalConnectionType connectionType,
            ConnectionCapabilities capabilities,
            OutboundConnectionFactory connectionFactory,
            String name) {
        theListener = listener;
        this.connectionType = connectionType;
        this.capabilities = capabilities;
        this.connectionFactory = connectionFactory;
        this.theName = name;
        this.connectionHandle = this;
    }

    /**
     * The new details are only used when the next connect starts a fresh server selection.
     */
    @Override
    public final void setConnectionDetails(ConnectionDetails connectionDetails) {
        // leave unchanged if null passed
        if (connectionDetails != null) {
            theConnectionDetails = connectionDetails;
        }
    }

    @Override
    public final ConnectionDetails getConnectionDetails() {
        return theConnectionDetails;
    }

    @Override
    public final ServerConnection getConnectionHandle() {
        return connectionHandle;
    }

    /**
     * Resolution order: the explicit name, then the current server's text form, otherwise null,
     * for example before any server is chosen or after the server list has been used up and reset.
     */
    @Override
    public final String getName() {
        String name = theName;
        if (name != null) {
            return name;
        }
        final ServerDetails serverDetails = getServerDetails();
        if (serverDetails != null) {
            return serverDetails.toString();
        }
        return null;
    }

    @Override
    public final ServerDetails getServerDetails() {
        return currentServerDetails;
    }

    //set state of last connection for reconnection
    private void setLastConnection(OutboundConnection connection) {
        lastConnection = connection;
        try {
            theListener.serverConnected(getConnectionHandle());
        } catch (Exception ex) {
            LOG.error("API_LISTENER_ERROR", "ServerConnectionListener.serverConnected",
                    theListener, ex);
        }
    }

    /**
     * Reads the identity from the last connection's response, which is still available after that
     * connection has closed.
     */
    @Override
    public final SessionIdentity getIdentity() {
        OutboundConnection connection = lastConnection;
        if (connection == null) {
            return NULL_IDENTITY;
        }
        return connection.getResponse().getIdentity();
    }

    @Override
    public final boolean isConnected() {
        return getState() == ServerConnectionState.CONNECTED;
    }

    /**
     * True only when the last connection's response code is RECONNECTED, meaning the server
     * resumed an earlier session.
     */
    @Override
    public final boolean isReconnected() {
        OutboundConnection connection = lastConnection;
        if (connection == null) {
            return false;
        }
        return connection.getResponse().getCode() == ResponseCode.RECONNECTED;
    }

    /**
     * Works on a copy so shuffling for load balancing leaves the order held in the connection
     * details unchanged.
     */
    private void startServerSelection() {
        resetServerDetails();
        theServerDetails = new ArrayList<ServerDetails>(theConnectionDetails.getServerDetails());
        if (theConnectionDetails.isLoadbalancing()) {
            Collections.shuffle(theServerDetails);
        }
    }

    private void resetServerDetails() {
        theServerDetails = null;
        theNextServerIndex = 0;
        currentServerDetails = null;
    }

    /**
     * Advances the cursor and tells the details listener about each step. Example with two
     * servers: the first call returns entry 0, the second returns entry 1, and the third resets
     * the selection, reports connectionSequenceExhausted and returns null. Entries must be
     * InternalServerDetails because of the cast.
     */
    private InternalServerDetails selectNextServerDetails() {
        ServerConnection connection = getConnectionHandle();
        final ConnectionDetailsListener listener = theConnectionDetails.getListener();
        if (theNextServerIndex >= theServerDetails.size()) {
            resetServerDetails();
            if (listener != null) {
                listener.connectionSequenceExhausted(connection);
            }
            return null;
        } else {
            InternalServerDetails serverDetails = (InternalServerDetails) theServerDetails.get(theNextServerIndex++);
            if (listener != null) {
                listener.connectionDetailsAcquired(connection, serverDetails);
            }
            return serverDetails;
        }
    }

    @Override
    public final String connect() throws AuthorisationException,
            APIException {
        return connect((TopicSet) null);
    }

    /**
     * A null or empty array behaves like connect() and uses the default topics.
     */
    @Override
    public final String connect(String... topics) throws APIException,
            AuthorisationException, TopicInvalidException {
        if (topics == null || topics.length <= 0) {
            return connect((TopicSet) null);
        } else {
            return connect(new TopicSet(topics));
        }
    }

    // Attempt connection with given server details
    private void connectWithCredentials(InternalServerDetails serverDetails) throws IOException {

        Credentials serverDetailsCredentials = serverDetails.getCredentials();
        Credentials v4Credentials = serverDetailsCredentials != null ? serverDetailsCredentials : getConnectionDetails().getCredentials();

        String principal;
        com.dortaria.diffusion.client.types.Credentials credentials;
        if (v4Credentials == null) {
            principal = "";
            credentials = CredentialsImpl.NO_CREDENTIALS;
        } else {
            final String username = v4Credentials.getUsername();
            final String password = v4Credentials.getPassword();
            principal = username == null ? "" : username;
            credentials =
                    password == null ? CredentialsImpl.createPasswordCredentials("") : CredentialsImpl.createPasswordCredentials(password);
        }
        // CONNECTING is set before the attempt; an exception leaves it there, so every caller sets
        // CLOSED in its catch block.
        setState(ServerConnectionState.CONNECTING);

        // getTopics never returns null, so the initial topic list is always a string, possibly
        // that of an empty set.
        final ConnectionRequest request = new ConnectionRequest(ProtocolVersion.PROTOCOL_4_VERSION, connectionType, capabilities, principal,
                credentials, getTopics().toString(), 0);

        // creates a client side message channel.
        final OutboundConnection connection =
                connectionFactory
                .connectMessageChannel(
                        Collections.singletonList(serverDetails),
                        request,
                        theTopicAliasMap,
                        CascadeEventListener.CLASSIC
                )
                .createConnection(
                        Collections.singletonList(serverDetails),
                        request,
                        getQueueConfiguration(),
                        0,
                        new OutboundConnectionCallbacksImpl(),
                        new V4OutboundConnectionMessageHandler(),
                        CascadeEventListener.CLASSIC,
                        this
                );

        // Reached only when createConnection returns without throwing.
        setState(ServerConnectionState.CONNECTED);
        setLastConnection(connection);
    }

    /**
     * Requires a listener and connection details. Given topics replace any earlier ones and null
     * clears them so the chosen server's topics can apply. When already connected, no new
     * connection is made and the topics are subscribed instead. Returns the session identity as
     * text.
     */
    @Override
    public synchronized String connect(TopicSet topics)
            throws APIException, AuthorisationException, TopicInvalidException {

        if (theListener == null) {
            throw new APIException("Attempt to connect when no listener has been specified");
        }
        if (theConnectionDetails == null) {
            throw new APIException("Attempt to connect when no connection details have been specified");
        }
        if (topics != null) {
            topics.validate(true);
            theTopics = topics;
        } else {
            theTopics = null;
        }

        if (!isConnected()) {

            // Only a closed-type state may start a new connection; for example a call while
            // CONNECTING or CLOSING throws.
            if (!getState().closedState()) {
                throw new APIException("Can not connect - state=" + getState());
            }

            // clear any old topic aliases
            theTopicAliasMap.clear();

            // A fresh selection restarts at the first server (or a newly shuffled order),
            // discarding the cursor left by an earlier run or failover.
            startServerSelection();
            if (!setCurrentServerDetails(selectNextServerDetails())) {
                throw new APIException("No Server Details specified");
            }

            // Keep trying to (re)connect until we connect, we run out of servers, or we hit a fatal error (APIException or AuthorisationException respectively)
            while (true) {

                // Attempt connection
                try {
                    connectWithCredentials(currentServerDetails);
                    // Connection succeeded - we are done
                    break;
                } catch (AuthenticationException ex) {
                    // We were rejected - go no further
                    setState(ServerConnectionState.CLOSED);
                    throw new AuthorisationException("Connection attempt failed", ex);
                } catch (IOException ex) {
                    // Example with cascading and servers A and B: A fails, the state becomes
                    // CLOSED, B is chosen and the loop retries; if B also fails, selection returns
                    // null and the last-attempt exception is thrown.
                    setState(ServerConnectionState.CLOSED);

                    // Connection failed - try a different server if cascading connection
                    if (!theConnectionDetails.isCascading()) {
                        // Without cascading, the first IO failure ends the attempt and later
                        // servers are never tried.
                        throw new APIException("Connection attempt failed", ex);
                    } else if (!setCurrentServerDetails(selectNextServerDetails())) {
                        throw new APIException("Last connection attempt failed", ex);
                    }

                    if (LOG.isInfoEnabled()) {
                        LOG.info("API_CONNECTION_CASCADING", ex.getLocalizedMessage());
                    }
                }

                // try again if not now connected
                if (isConnected()) {
                    break;
                }
            }
        } else {
            // already connected, subscribe to any topics
            TopicSet subscribeTopics = getTopics();
            if (subscribeTopics != null) {
                subscribe(subscribeTopics);
            }
        }

        return getIdentity().toString();
    }

    /**
     * Called by connectWithCredentials for every attempt, including those made during failover.
     */
    protected abstract OutboundQueueConfiguration getQueueConfiguration();

    /**
     * Continues from the current cursor in the server list built by connect instead of restarting
     * it, so servers already tried are skipped. IO failures are logged and the next server is
     * tried until one connects or the list runs out, which throws.
     */
    protected final void failover() throws APIException,
            AuthorisationException {

        // clear any old topic aliases
        theTopicAliasMap.clear();

        while (!isConnected()) {
            final InternalServerDetails serverDetails = selectNextServerDetails();
            if (!setCurrentServerDetails(serverDetails)) {
                throw new APIException("Failover failed : Server Details exhausted");
            }

            // Attempt connection
            try {
                connectWithCredentials(serverDetails);
                LOG.debug("Failover : Connected to {} ", serverDetails);
            } catch (IOException ex) {
                setState(ServerConnectionState.CLOSED);
                LOG.debug("Failover connection attempt failed", ex);
            }
        }
    }

    /**
     * Reuses the last outbound connection through its protocol-4 reconnect instead of opening a
     * new one, taking credentials in the same order as a fresh connect. Success notifies
     * serverConnected again, and isReconnected shows whether the server resumed the session.
     */
    @Override
    public final void reconnect() throws APIException {
        if (isConnected()) {
            throw new APIException("Already connected");
        }

        final OutboundConnection connection = lastConnection;
        if (connection == null) {
            throw new APIException("Never connected");
        }

        try {
            final InternalServerDetails serverDetails = currentServerDetails;
            Credentials serverDetailsCredentials = serverDetails != null ? serverDetails.getCredentials() : null;
            Credentials v4Credentials = serverDetailsCredentials != null ? serverDetailsCredentials : getConnectionDetails().getCredentials();

            String principal;
            com.dortaria.diffusion.client.types.Credentials credentials;
            if (v4Credentials == null) {
                principal = "";
                credentials = CredentialsImpl.NO_CREDENTIALS;
            } else {
                principal = v4Credentials.getUsername();
                credentials = CredentialsImpl.createPasswordCredentials(v4Credentials.getPassword());
            }
            setState(ServerConnectionState.CONNECTING);
            connection.protocol4Reconnect(principal, credentials);

            setState(ServerConnectionState.CONNECTED);
            setLastConnection(connection);
        } catch (AuthenticationException ex) {
            setState(ServerConnectionState.CLOSED);
            throw new AuthorisationException("Reconnection failed", ex);
        } catch (IOException ex) {
            setState(ServerConnectionState.CLOSED);
            throw new APIException("Reconnection failed", ex);
        }
    }

    /**
     * The change is silently ignored while connected.
     */
    @Override
    public final synchronized void setListener(ServerConnectionListener listener) {
        if (!isConnected()) {
            // don't allow change while connected as may already have callbacks queued etc
            theListener = listener;
        }
    }

    @Override
    public final void setPingResponseListener(ServerPingResponseListener listener) {
        thePingListener = listener;
    }

    @Override
    public final void setAckListener(ServerAckListener listener) {
        theAckListener = listener;
    }

    /**
     * Also ignored while connected; after it runs, connect throws until a new listener is set.
     */
    @Override
    public final void removeAllListeners() {
        if (!isConnected()) {
            // don't allow change while connected as may already have callbacks queued etc
            theListener = null;
            thePingListener = null;
            theAckListener = null;
            theTopicListeners.clear();
        }
    }

    @Override
    public final void setAckTimeout(long timeout) {
        if (timeout > 0L) {
            theAckTimeout = timeout;
        }
    }

    @Override
    public final long getAckTimeout() {
        return theAckTimeout;
    }

    /**
     * Null or empty input is a no-op. Topics are validated even when disconnected, so invalid
     * names still throw. When not connected nothing is sent and the topics are not recorded for a
     * later connect.
     */
    @Override
    public final synchronized void subscribe(TopicSet topics) throws TopicInvalidException, APIException {
        if (topics == null || topics.isEmpty()) {
            return;
        }
        topics.validate(true);

        if (isConnected()) {
            OutboundConnection connection = lastConnection;
            if (connection != null) {
                // subscribe control message
                connection.sendMessage(new TopicControlMessage((byte) 22, topics), MessagePriority.NORMAL);
                setLastInteraction();
            }
        }
    }

    @Override
    public final synchronized void subscribe(String... topics) throws TopicInvalidException, APIException {
        subscribe(new TopicSet(topics));
    }

    @Override
    public final void fetch(String topic, String... headers) throws TopicInvalidException, APIException {
        fetch(new TopicSet(topic), headers);
    }

    /**
     * getServerProtocolVersion is 0 without a live connection, so this check throws before the
     * topic checks whenever there is no connection; fetch needs version 3 or higher.
     */
    @Override
    public final synchronized void fetch(TopicSet topics, String... headers) throws TopicInvalidException, APIException {
        if (getServerProtocolVersion() < 3) {
            throw new APIException("Server does not support fetch");
        }

        if (topics == null || topics.isEmpty()) {
            return;
        }
        topics.validate(true);

        // no exception will be thrown here if not connected

        if (isConnected()) {
            // The headers are copied so later changes to the caller's array do not affect the
            // queued message.
            writeMessage(new FetchMessage(topics.toString(), Arrays.copyOf(headers, headers.length)));
        }
    }

    @Override
    public final synchronized void unsubscribe(TopicSet topics) throws TopicInvalidException, APIException {
        if (topics == null || topics.isEmpty()) {
            return;
        }
        topics.validate(true);

        // no exception will be thrown here if not connected
        if (isConnected()) {
            // unsubscribe control message
            writeMessage(new TopicControlMessage((byte) 23, topics));
        }
    }

    @Override
    public final synchronized void unsubscribe(String... topics) throws TopicInvalidException, APIException {
        unsubscribe(new TopicSet(topics));
    }

    /**
     * Returns false without sending when not connected. A message requiring an ack needs an ack
     * listener and protocol version 2 or higher, and is registered with the ack manager before it
     * is written, so a fast ack finds its entry. Example: a message timeout of 0 with the default
     * of 1000 registers 1000. The cast requires messages created by this API.
     */
    @Override
    public final boolean send(TopicMessage message) throws APIException {
        if (isConnected()) {
            if (message.isAckRequired()) {
                if (theAckListener == null) {
                    throw new APIException(
                            "Can not send a Message requiring ACK unless a ServerAckListener has been specified for the connection");
                }
                if (getServerProtocolVersion() < 2) {
                    throw new APIException("Server does not support message acknowledgement");
                }

                long timeout = message.getAckTimeout();
                if (timeout < 1L) {
                    timeout = theAckTimeout;
                }
                ServerAckManager.INSTANCE.createAck(message, getConnectionHandle(), theAckListener, timeout);
            }

            writeMessage((InternalMessage) message);
            return true;
        }
        return false;
    }

    /**
     * Works only on messages the handler left with a pending ack id because auto-acknowledging was
     * off; the id is cleared after sending, so a second call for the same message returns false.
     */
    @Override
    public final boolean acknowledge(TopicMessage message) throws APIException {
        if (message == null) {
            return false;
        }

        final TopicMessageImpl topicMessage = (TopicMessageImpl) message;
        final String ackId = topicMessage.getPendingAckId();
        if (ackId == null) {
            return false;
        }

        writeMessage(new AckMessage(ackId));
        topicMessage.setPendingAckId(null);

        return true;
    }

    @Override
    public final void ping() throws APIException {
        if (isConnected()) {
            // The message carries the current time, and the response is routed by the message
            // handler to notifyPingResponse.
            writeMessage(new ServerPingMessageImpl(SystemTime.currentTimeMillis(), 0));
        }
    }

    /**
     * Sets only CLOSING here; CLOSED and the disconnect notification come from onClosed when the
     * connection reports closure. Returns false when there is nothing open to close.
     */
    @Override
    public final synchronized boolean close() {

        final OutboundConnection connection = lastConnection;
        if (connection == null || !isConnected()) {
            return false;
        }

        setState(ServerConnectionState.CLOSING);
        connection.close();

        return true;
    }

    /**
     * Topic listeners get first chance at each message; the main listener receives it only when
     * none of them handled it, and its exceptions are logged rather than propagated into the
     * message handler.
     */
    public final void notifyMessage(TopicMessage message) {
        ServerConnection connection = getConnectionHandle();

        if (theTopicListeners.hasTopicListeners() && theTopicListeners.notifyListeners(connection, message)) {
            // message has been handled by topic listener
            return;
        }

        try {
            // treat as an unverified message - either no matching topic listener or it is not a verified topic
            theListener
            .messageFromServer(connection, message);
        } catch (Exception ex) {
            LOG.error("API_LISTENER_ERROR", "ServerConnectionListener.messageFromServer",
                    theListener, ex);
        }
    }

    /**
     * Unmaps the alias first so later messages cannot resolve it to the removed topic, then
     * informs topic listeners and finally reports REMOVED to the main listener.
     */
    public final void notifyTopicRemoved(TopicRemovedMessage message) {
        String topicName = message.getTopicName();

        String alias = message.getTopicAlias();
        if (alias != null && theTopicAliasMap != null) {
            theTopicAliasMap.unMap(alias);
        }

        theTopicListeners.topicDeleted(topicName);

        try {
            theListener.serverTopicStatusChanged(getConnectionHandle(),
                    topicName, TopicStatus.REMOVED);
        } catch (Exception ex) {
            LOG.error("API_LISTENER_ERROR", "ServerConnectionListener.serverTopicStatusChanged",
                    theListener, ex);
        }
    }

    public final void notifyPingResponse(ServerPingMessage message) {
        // The listener field is read once so a concurrent setPingResponseListener cannot change it
        // between the null check and the call.
        final ServerPingResponseListener listener = thePingListener;
        if (listener != null) {
            try {
                listener.serverPingResponse(getIdentity().toString(), message);
            } catch (Exception ex) {
                LOG.error("API_LISTENER_ERROR", "ServerPingResponseListener.serverPingResponse",
                        listener, ex);
            }
        }
    }

    /**
     * Return true when the subclass has dealt with the loss itself; false makes the callback
     * report a disconnection to the main listener.
     */
    protected abstract boolean doHandleLostConnection();

    /**
     * Callbacks given to each outbound connection; they keep theState in step with the
     * connection's life cycle.
     */
    private final class OutboundConnectionCallbacksImpl implements
    OutboundConnectionCallbacks {

        @Override
        public void onClosed() {
            setState(ServerConnectionState.CLOSED);
            handleDisconnection();
        }

        @Override
        public void onLost() {
            // LOST is set before the subclass hook runs, so the hook sees the connection as not
            // connected.
            setState(ServerConnectionState.LOST);
            if (!doHandleLostConnection()) {
                handleDisconnection();
            }
        }

        @Override
        public void onMaximumMessageSizeExceeded() {
            throw new UnsupportedOperationException("Not supported by this class");
        }
    }

    //Protocol v4: handle a disconnection
    private void handleDisconnection() {
        theTopicListeners.clearCache();
        try {
            theListener.serverDisconnected(getConnectionHandle());
        } catch (Exception ex) {
            LOG.error("API_LISTENER_ERROR", "ServerConnectionListener.serverDisconnected",
                    theListener, ex);
        }
    }

    /**
     * Only reports the rejection; the connection and its state are left unchanged.
     */
    public final void notifyCredentialsRejected(CredentialsMessage message) {
        Credentials credentials = message.getCredentials();
        try {
            theListener.serverRejectedCredentials(getConnectionHandle(), credentials);
        } catch (Exception ex) {
            LOG.error("API_LISTENER_ERROR", "ServerConnectionListener.serverRejectedCredentials",
                    theListener, ex);
        }
    }

    @Override
    public final ServerConnectionState getState() {
        return theState;
    }

    @Override
    public final TopicMessage createDeltaMessage(String topicName) {
        // Capacity comes from global configuration; delta messages share this connection's alias
        // map.
        return createDeltaMessage(topicName, ConfigManager.getConfig().getDefaultDeltaMessageCapacity());
    }

    @Override
    public final TopicMessage createDeltaMessage(String topicName, int capacity) {
        return new DeltaMessage(capacity, topicName, -1, theTopicAliasMap, false);
    }

    @Override
    public final TopicMessage createLoadMessage(String topicName) {
        // Capacity comes from global configuration; unlike delta messages, load messages are built
        // without the alias map.
        return createLoadMessage(topicName, ConfigManager.getConfig().getDefaultLoadMessageCapacity());
    }

    @Override
    public final TopicMessage createLoadMessage(String topicName, int capacity) {
        return new TopicLoadMessage(capacity, topicName, -1);
    }

    @Override
    public final void addTopicListener(TopicListener topicListener, String... topicPatterns)
            throws TopicInvalidException {
        theTopicListeners.addTopicListener(topicListener, topicPatterns);
    }

    @Override
    public final void addTopicListener(TopicListener topicListener, TopicSet topicSet)
            throws TopicInvalidException {
        theTopicListeners.addTopicListener(topicListener, topicSet);
    }

    @Override
    public final void addPriorityTopicListener(String topicName, TopicListener listener) {
        theTopicListeners.addPriorityTopicListener(topicName, listener);
    }

    /**
     * Intended for subclasses to drop every priority listener at once.
     */
    protected final void removePriorityListeners() {
        theTopicListeners.removePriorityListeners();
    }

    @Override
    public final boolean removeTopicListener(TopicListener topicListener) {
        return theTopicListeners.removeTopicListener(topicListener);
    }

    @Override
    public final TopicAliasMap getTopicAliasMap() {
        return theTopicAliasMap;
    }

    /**
     * Returns 0 when not connected, which makes the version checks in fetch, send and
     * sendCredentials fail; otherwise it is the version byte from the server's connection
     * response.
     */
    @Override
    public final int getServerProtocolVersion() {
        final OutboundConnection connection = lastConnection;
        if (connection == null || !isConnected()) {
            return 0;
        }
        return connection.getResponse().getProtocolVersion().asByte();
    }

    /**
     * Checks run in order: null credentials, then connection state, then protocol version 2 or
     * higher.
     */
    @Override
    public final void sendCredentials(Credentials credentials) throws APIException {
        if (credentials == null) {
            throw new APIException("Null credentials");
        } else if (!isConnected()) {
            throw new APIException("Can only send credentials when connected");
        } else if (getServerProtocolVersion() < 2) {
            throw new APIException("Server does not support send credentials");
        }

        writeMessage(CredentialsMessage.createCredentialsMessage(credentials));
    }

    /**
     * Every inbound message refreshes the last interaction time. A topic message requiring an ack
     * is either answered immediately when auto-acknowledging or keeps its ack id pending for
     * acknowledge, and is then passed to notifyMessage.
     */
    private final class V4OutboundConnectionMessageHandler extends OutboundConnectionMessageHandlerImpl {
        @Override
        public void handleMessage(InternalMessage message, OutboundConnection connection) throws ParseMessageException {
            setLastInteraction();
            if (message instanceof TopicMessageImpl) {
                final TopicMessageImpl tm = (TopicMessageImpl) message;

                if (tm.isAckRequired()) {
                    if (isAutoAcknowledging()) {
                        connection.sendMessage(new AckMessage(tm.getAckId()), MessagePriority.NORMAL);
                    } else {
                        tm.setPendingAckId(tm.getAckId());
                    }
                }
                notifyMessage(tm);
            } else {
                switch (message.getMessageType()) {
                    case 32: // ack
                        // Completes the matching entry that send registered with the ack manager.
                        ServerAckManager.INSTANCE
                        .receiveAck(((AckMessage) message).getAckId());
                        break;
                    case 35: // topic removed
                        notifyTopicRemoved((TopicRemovedMessage) message);
                        break;
                    case 24: // ping response
                        notifyPingResponse((ServerPingMessage) message);
                        break;
                    case 28: // connection rejected
                        // REJECTED is set before notifying, so the disconnect listener can tell a
                        // rejection from an ordinary close, and the connection is closed
                        // afterwards.
                        setState(ServerConnectionState.REJECTED);
                        handleDisconnection();
                        connection.close();
                        break;
                    case 27: // credentials rejected
                        notifyCredentialsRejected((CredentialsMessage) message);
                        break;

                    default:
                        // Any message type not handled above goes to the base handler.
                        super.handleMessage(message, connection);
                }
            }
        };

    }

    /**
     * Refuses to change server while connected and returns false for null, which callers treat as
     * the server list being used up. The timeout falls back to the connection details when the
     * server's value is below 1, for example 0. Topics are filled only when still null, in order
     * server, connection details, then an empty set. The server's auto-ack setting wins only if it
     * was explicitly specified.
     */
    private boolean setCurrentServerDetails(InternalServerDetails serverDetails) throws APIException {
        if (isConnected()) {
            throw new APIException("Server Details can not be changed whilst connected");
        } else if (serverDetails == null) {
            return false;
        }

        currentServerDetails = serverDetails;
        theConnectionTimeout = serverDetails.getConnectionTimeout();
        if (theConnectionTimeout < 1) {
            theConnectionTimeout = theConnectionDetails.getConnectionTimeout();
        }

        if (theTopics == null) {
            theTopics = serverDetails.getTopics();
            if (theTopics == null) {
                theTopics = theConnectionDetails.getTopics();
            }
            if (theTopics == null) {
                theTopics = new TopicSet();
            }
        }

        // The cast requires every server entry to be a ServerDetailsImpl.
        if (((ServerDetailsImpl) serverDetails).isAutoAcknowledgingSpecified()) {
            thisIsAutoAcknowledging = serverDetails.isAutoAcknowledging();
        } else {
            thisIsAutoAcknowledging = theConnectionDetails.isAutoAcknowledging();
        }

        return true;
    }

    public final long getConnectionTimeout() {
        return theConnectionTimeout;
    }

    /**
     * Creates an empty set on demand so the connection request can always render a topic list.
     */
    private TopicSet getTopics() {
        if (theTopics == null) {
            theTopics = new TopicSet();
        }
        return theTopics;
    }

    public final boolean isAutoAcknowledging() {
        return thisIsAutoAcknowledging;
    }

    public final void setLastInteraction() {
        theLastInteraction = SystemTime.currentTimeMillis();
    }

    @Override
    public final long getLastInteraction() {
        return theLastInteraction;
    }

    /**
     * Locks the message before it is queued, then sends it at normal priority. It checks only that
     * a connection was ever recorded, not the state; with none, the message is dropped silently.
     */
    public final void writeMessage(InternalMessage message) throws APIException {
        final OutboundConnection connection = lastConnection;
        if (connection != null) {
            message.lock();
            connection.sendMessage(message, MessagePriority.NORMAL);
            setLastInteraction();
        }
    }

    @Override
    public ServiceTopicHandler createServiceTopicHandler(TopicMessage message, ServiceTopicListener listener)
            throws APIException {
        // Each topic handler created here is given this connection.
        return new ServiceTopicHandlerImpl(this, message, listener);
    }

    @Override
    public PagedTopicHandler createPagedTopicHandler(TopicMessage message, PagedTopicListener listener) throws APIException {
        return new PagedTopicHandlerImpl(this, message, listener);
    }

    @Override
    public final TopicNotifyTopicHandler createTopicNotifyTopicHandler(TopicMessage message,
            TopicNotifyTopicHandler.NotificationLevel level, TopicNotifyTopicListener listener) throws APIException {
        // The two false flags are passed through to the handler unchanged together with the
        // requested level.
        TopicNotifyTopicHandler handler = new TopicNotifyTopicHandlerImpl(this, message, listener);
        handler.setNotificationDetails(level, false, false);
        return handler;
    }

    @Override
    public final TopicNotifyTopicHandler createTopicNotifyTopicHandler(TopicMessage message,
            TopicNotifyTopicListener listener)
            throws APIException {
        return new TopicNotifyTopicHandlerImpl(this, message, listener);
    }

    /**
     * The only place theState is written; being volatile, the new value is visible to readers that
     * do not synchronize.
     */
    private void setState(ServerConnectionState state) {
        theState = state;
    }
}
