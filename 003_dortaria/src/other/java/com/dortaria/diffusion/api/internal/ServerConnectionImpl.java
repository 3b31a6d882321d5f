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
import com.dortaria.diffusion.api.internal.connection.ServerDetailsImpl;
import com.dortaria.diffusion.api.internal.topic.TopicAliasMap;
import com.dortaria.diffusion.api.internal.topic.TopicListeners;
import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.ServerPingMessage;
import com.dortaria.diffusion.api.message.ServerPingResponseListener;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.TopicInvalidException;
import com.dortaria.diffusion.api.topic.TopicListener;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.api.topic.TopicStatus;
import com.dortaria.diffusion.comms.connection.ClientConnectionHelper;
import com.dortaria.diffusion.comms.connection.ConnectionResponse;
import com.dortaria.diffusion.data.notify.TopicNotifyTopicHandlerImpl;
import com.dortaria.diffusion.data.paged.PagedTopicHandlerImpl;
import com.dortaria.diffusion.data.service.ServiceTopicHandlerImpl;
import com.dortaria.diffusion.io.message.MessageChannel;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.message.AckMessage;
import com.dortaria.diffusion.message.CredentialsMessage;
import com.dortaria.diffusion.message.CredentialsRejectedMessage;
import com.dortaria.diffusion.message.DeltaMessage;
import com.dortaria.diffusion.message.FetchMessage;
import com.dortaria.diffusion.message.MessageImpl;
import com.dortaria.diffusion.message.ServerPingMessageImpl;
import com.dortaria.diffusion.message.TopicAddMessage;
import com.dortaria.diffusion.message.TopicLoadMessage;
import com.dortaria.diffusion.message.TopicMessageImpl;
import com.dortaria.diffusion.message.TopicRemoveMessage;
import com.dortaria.diffusion.message.TopicStatusMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ServerConnectionImpl {
    /**
     * The Logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ServerConnectionImpl.class);

    private ConnectionDetails theConnectionDetails = null;

    private List<ServerDetails> theServerDetails;

    /**
     * Index of the next entry in theServerDetails to try; it is reset to 0 along with the
     * sequence.
     */
    private int theNextServerIndex;

    private ServerConnection theConnection;

    private String theName;

    private ClientConnectionHelper theHelper;

    private boolean thisIsReconnected = false;

    private ServerConnectionListener theListener = null;

    private ServerPingResponseListener thePingListener = null;

    private ServerAckListener theAckListener = null;

    private long theAckTimeout = 1000l;

    private TopicAliasMap theTopicAliasMap = new TopicAliasMap();

    private final TopicListeners theTopicListeners = new TopicListeners();

    /**
     * The initial value comes from configuration and is replaced whenever a server is selected.
     */
    private long theConnectionTimeout = ConfigManager.getConfig().getTimeouts().getConnectionTimeout();

    private TopicSet theTopics = null;

    private Credentials theCredentials = null;

    private boolean thisIsAutoAcknowledging = false;

    /**
     * Zero until the first successful writeMessage.
     */
    private long theLastInteraction = 0l;


    /**
     * Constructor
     * @param listener
     */
    protected ServerConnectionImpl(final ServerConnectionListener listener) {
        theListener = listener;
        // createHelper runs from this constructor before any subclass field initialisers or
        // constructor body, so an implementation must not rely on subclass state. Until it
        // returns, theHelper is null.
        theHelper = createHelper();
    }

    /**
     * Set the ConnectionDetails
     * @param connectionDetails
     */
    public final void setConnectionDetails(final ConnectionDetails connectionDetails) {
        // Null is ignored, so any details already set are kept.
        if (connectionDetails != null) {
            theConnectionDetails = connectionDetails;
        }
    }

    /**
     * @return ConnectionDetails
     */
    public final ConnectionDetails getConnectionDetails() {
        return theConnectionDetails;
    }

    /**
     * @param connection
     */
    protected final void setConnection(final ServerConnection connection) {
        theConnection = connection;
    }

    /**
     * @return ServerConnection.
     */
    public final ServerConnection getConnection() {
        return theConnection;
    }

    /**
     * @param name
     *            the name to set
     */
    public final void setName(final String name) {
        theName = name;
    }

    /**
     * @return the name
     */
    public final String getName() {
        // An explicit name wins; otherwise the current server's text form is used. Null is
        // returned when neither exists.
        String name = theName;
        if (name == null) {
            ServerDetails serverDetails = getServerDetails();
            if (serverDetails != null) {
                name = serverDetails.toString();
            }
        }
        return name;
    }

    /**
     * @return ServerDetails
     */
    public final ServerDetails getServerDetails() {
        return theHelper.getServerDetails();
    }

    /**
     * Set the response.
     */
    public final void setConnectionResponse(final ConnectionResponse response) {
        // Any response that is not OK is treated as a reconnection, and both cases still move to
        // CONNECTED.
        if (response.isOK()) {
            thisIsReconnected = false;
        }
        else {
            thisIsReconnected = true;
        }
        // The state is set before doConnected and the listener call, so both see CONNECTED.
        // Listener failures are logged and not propagated.
        setState(ServerConnectionState.CONNECTED);
        doConnected();
        try {
            theListener.serverConnected(getConnection());
        }
        catch (Throwable t) {
            if (LOG.isErrorEnabled()) {
                LOG.error(I18nUtils.getText("API_LISTENER_ERROR"), "ServerConnectionListener.serverConnected", //$NON-NLS-1$
                    theListener, t);
            }

        }
    }

    // Stub for subclasses
    protected void doConnected() {
    }

    /**
     * @return String
     */
    public final String getClientID() {
        return theHelper.getClientID();
    }

    /**
     * @return - true if connected
     */
    public final boolean isConnected() {
        return theHelper.isConnected();
    }

    /**
     * @return true if we have been reconnected.
     */
    public final boolean isReconnected() {
        return thisIsReconnected;
    }

    /**
     * Start server selection.
     */
    private void startServerSelection() {
        // The list is copied, so shuffling for load balancing never reorders the list held by the
        // ConnectionDetails.
        resetServerDetails();
        theServerDetails = new ArrayList<ServerDetails>(theConnectionDetails.getServerDetails());
        if (theConnectionDetails.isLoadbalancing()) {
            Collections.shuffle(theServerDetails);
        }
    }

    /**
     * Clears the server selection sequence.
     */
    private void resetServerDetails() {
        theServerDetails = null;
        theNextServerIndex = 0;

        try {
            theHelper.setServerDetails(null);
        }
        catch (Exception ex) {
            ex.printStackTrace();

        }
    }

    /**
     * @return ServerDetails
     */
    private ServerDetails selectNextServerDetails() {
        ServerConnection connection = getConnection();
        ConnectionDetailsListener listener = theConnectionDetails.getListener();
        // After exhaustion theServerDetails is null, so startServerSelection must run before this
        // is called again.
        if (theNextServerIndex >= theServerDetails.size()) {
            resetServerDetails();
            if (listener != null) {
                listener.connectionSequenceExhausted(connection);
            }
            return null;
        }
        // The post-increment hands out entries in order. With three servers, indices 0, 1 and 2
        // are returned, and the fourth call reports exhaustion.
        ServerDetails serverDetails = theServerDetails.get(theNextServerIndex++);
        if (listener != null) {
            listener.connectionDetailsAcquired(connection, serverDetails);
        }
        return serverDetails;
    }

    /**
     * @return ClientConnectionHelper
     */
    protected abstract ClientConnectionHelper createHelper();

    /**
     * Connect to the broker.
     *
     * @return String - the clientID if successful
     * @throws AuthorisationException
     * @throws APIException
     */
    public final String connect() throws AuthorisationException, APIException {
        return connect((TopicSet)null);
    }

    /**
     * Connect to the broker subscribing to the specified topics.
     *
     * @param topics array of Strings
     * @return String - the clientID if successful
     * @throws AuthorisationException
     * @throws APIException
     */
    public final String connect(final String... topics) throws APIException, AuthorisationException,
        TopicInvalidException {
        // A null or empty array connects with no explicit topics.
        if (topics != null && topics.length > 0) {
            return connect(new TopicSet(topics));
        }
        return connect((TopicSet)null);
    }

    /**
     * Connect to the broker.
     *
     * @param topics the topics to subscribe to on connection.
     * @return String - the clientID if successful
     * @throws APIException if unable to connect.
     * @throws AuthorisationException
     */
    public synchronized String connect(final TopicSet topics) throws APIException, AuthorisationException,
        TopicInvalidException {
        if (theListener == null) {
            throw new APIException("Attempt to connect when no listener has been specified");
        }

        if (theConnectionDetails == null) {
            throw new APIException("Attempt to connect when no connection details have been specified");
        }

        // Topics are validated and stored before server selection so that setCurrentServerDetails
        // keeps them. Null clears any earlier topics, so per-server or connection-wide topics
        // apply.
        if (topics != null) {
            topics.validate(true);
            theTopics = topics;
        }
        else {
            theTopics = null;
        }

        if (!isConnected()) {

            // Connecting is only allowed from a closed state; any other state that is not
            // connected is rejected.
            if (!getState().closedState()) {
                throw new APIException("Can not connect - state=" + getState());
            }

            // Aliases from an earlier connection are cleared before a new server is chosen, and
            // failover does the same.
            theTopicAliasMap.clear();
            startServerSelection();

            if (!setCurrentServerDetails(selectNextServerDetails())) {
                // Null Server Details
                throw new APIException("No Server Details specified");
            }

            // The loop ends on a successful connect, or when cascading picks a server and the
            // helper already reports connected. Otherwise it retries with the newly selected
            // server. An AuthorisationException is rethrown at once and never cascades to another
            // server.
            while (true) {

                try {
                    theHelper.connect(false);
                    break;
                }
                catch (AuthorisationException ex) {
                    throw ex;
                }
                catch (Throwable ex) {
                    if (theConnectionDetails.isCascading()) {

                        // Selecting past the end of the list resets the sequence and fires
                        // connectionSequenceExhausted, and then the last failure is wrapped and
                        // thrown. With three servers, three failed attempts lead to that
                        // exception.
                        if (setCurrentServerDetails(selectNextServerDetails())) {
                            if (LOG.isInfoEnabled()) {
                                LOG.info(I18nUtils.getText("API_CONNECTION_CASCADING"), ex.getLocalizedMessage()); //$NON-NLS-1$
                            }
                            if (isConnected()) {
                                break;
                            }
                        }
                        else {
                            throw new APIException("Last connection attempt failed", ex);
                        }
                    }
                    else {
                        throw new APIException("Connection attempt failed", ex);
                    }
                }
            }
        }
        else {
            // When already connected, the held topics are subscribed again. If none were given the
            // set is empty and subscribe sends nothing.
            TopicSet subscribeTopics = getTopics();
            if (subscribeTopics != null) {

                subscribe(subscribeTopics);
            }
        }

        return getClientID();
    }

    /**
     * Handles a lost connection.
     *
     * @return true if connection handling was done
     */
    abstract public boolean handleLostConnection();

    /**
     * Attempts to failover to a new server.
     *
     * @throws APIException
     * @throws AuthorisationException
     */
    protected final void failover() throws APIException, AuthorisationException {
        theTopicAliasMap.clear();

        // Unlike connect, failover does not restart the server sequence. It continues from the
        // entry after the one last used, and any failure other than an authorisation failure just
        // moves on to the next entry.
        while (!isConnected()) {

            if (!setCurrentServerDetails(selectNextServerDetails())) {
                throw new APIException("Failover failed : Server Details exhausted");
            }

            try {
                theHelper.connect(false);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Failover : Connected to {} ", getServerDetails());
                }
            }
            catch (AuthorisationException ex) {
                throw ex;
            }
            catch (Throwable ex) {
                // Keep trying
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Failover connection attempt failed with {}", ex.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Reconnects to a server.
     *
     * @throws APIException
     */
    public final void reconnect() throws APIException {
        if (isConnected()) {
            throw new APIException("Already connected");
        }
        // No server selection happens here; the helper reconnects using whatever server details it
        // currently holds.
        theHelper.connect(true);
    }

    /**
     * @param listener the ServerConnectionListener to set
     *
     */
    public final synchronized void setListener(final ServerConnectionListener listener) {
        // Changing the listener while connected is silently ignored.
        if (!isConnected()) {
            theListener = listener;
        }
    }

    /**
     * Sets the ServerPingResponseListener
     *
     * @param listener
     */
    public final void setPingResponseListener(final ServerPingResponseListener listener) {
        thePingListener = listener;
    }

    /**
     * Sets the ServerAckListener
     *
     * @param listener
     */
    public final void setAckListener(final ServerAckListener listener) {
        theAckListener = listener;
    }

    /**
     * removeAllListeners
     *
     */
    public final void removeAllListeners() {
        // This is a no-op while connected. All listeners, including topic listeners, are only
        // removed when disconnected.
        if (!isConnected()) {
            theListener = null;
            thePingListener = null;
            theAckListener = null;
            theTopicListeners.clear();
        }
    }

    /**
     * @param timeout the ACK timeout in milliseconds
     */
    public final void setAckTimeout(final long timeout) {
        // Zero or negative timeouts are ignored and the previous value is kept, which is 1000 ms
        // by default.
        if (timeout > 0) {
            theAckTimeout = timeout;
        }
    }

    /**
     * @return the long
     */
    public final long getAckTimeout() {
        return theAckTimeout;
    }

    /**
     * Subscribe to a set of topics.
     *
     * @param topics
     * @throws TopicInvalidException
     * @throws APIException
     */
    public final synchronized void subscribe(final TopicSet topics) throws TopicInvalidException, APIException {
        // A null or empty set returns before validation. When not connected, the topics are
        // validated but neither sent nor remembered for a later connect.
        if (topics == null || topics.isEmpty()) {
            return;
        }
        topics.validate(true);

        if (isConnected()) {
            writeMessage(new TopicAddMessage(topics));
        }
    }

    /**
     * Subscribe to one or more topics
     *
     * @param topics array of Strings
     * @throws TopicInvalidException
     * @throws APIException
     */
    public final synchronized void subscribe(final String... topics) throws TopicInvalidException, APIException {
        subscribe(new TopicSet(topics));
    }

    /**
     * Fetch content.
     * @param topic
     * @param headers
     * @throws TopicInvalidException
     * @throws APIException
     */
    public final void fetch(final String topic, final String... headers) throws TopicInvalidException, APIException {
        fetch(new TopicSet(topic), headers);
    }

    /**
     * Fetch content.
     * @param topics
     * @param headers
     * @throws TopicInvalidException
     * @throws APIException
     */
    public final synchronized void fetch(final TopicSet topics, final String... headers) throws TopicInvalidException,
        APIException {
        // The protocol check comes before the empty check, so even an empty fetch throws against a
        // server older than version 3.
        if (getServerProtocolVersion() < 3) {
            throw new APIException("Server does not support fetch");
        }

        if (topics == null || topics.isEmpty()) {
            return;
        }
        List<String> headerList = null;
        // With no headers, the message is built with a null header list rather than an empty one.
        if (headers != null && headers.length > 0) {
            headerList = new ArrayList<String>();
            for (String header : headers) {
                headerList.add(header);
            }
        }
        topics.validate(true);

        if (isConnected()) {
            writeMessage(new FetchMessage(topics, headerList));
        }
    }
    /**
     * Unsubscribe from a set of topics.
     * @param topics
     * @throws TopicInvalidException
     * @throws APIException
     */
    public final synchronized void unsubscribe(final TopicSet topics) throws TopicInvalidException, APIException {
        if (topics == null || topics.isEmpty()) {
            return;
        }
        topics.validate(true);

        if (isConnected()) {
            writeMessage(new TopicRemoveMessage(topics));
        }
    }

    /**
     * Unsubscribe to one or more topics
     *
     * @param topics array of Strings
     * @throws TopicInvalidException
     * @throws APIException
     */
    public final synchronized void unsubscribe(final String... topics) throws TopicInvalidException, APIException {
        unsubscribe(new TopicSet(topics));
    }

    /**
     * Send a message to a connected server.
     *
     * @param message
     *            the message.
     * @return boolean TRUE if the message has been sent.
     * @throws APIException
     */
    public final boolean send(final TopicMessage message) throws APIException {
        if (isConnected()) {
            // ACK requirements are only checked when connected. When disconnected, false is
            // returned and nothing is registered or sent.
            if (message.isAckRequired()) {
                if (theAckListener == null) {
                    throw new APIException(
                        "Can not send a Message requiring ACK unless a ServerAckListener has been specified for the connection");
                }
                if (getServerProtocolVersion() < 2) {
                    throw new APIException("Server does not support message acknowledgement");
                }
                // A message timeout below 1 falls back to the connection's ACK timeout. For
                // example, 0 on the message with the default setting gives 1000 ms.
                long timeout = message.getAckTimeout();
                if (timeout < 1) {
                    timeout = theAckTimeout;
                }
                ServerAckManager.INSTANCE.createAck(message, getConnection(), theAckListener, timeout);
            }

            writeMessage(message);
            return true;
        }
        return false;
    }

    /**
     * Acknowledge a message.
     * @param message the message to acknowledge
     * @return boolean true if the acknowledgement was sent
     *
     * @throws APIException
     */
    public final boolean acknowledge(final TopicMessage message) throws APIException {

        if (message == null) {
            return false;
        }
        // Only TopicMessageImpl instances can be acknowledged; any other TopicMessage causes a
        // ClassCastException.
        TopicMessageImpl topicMessage = (TopicMessageImpl)message;
        String ackId = topicMessage.getPendingAckId();
        if (ackId == null) {
            return false;
        }
        // The pending id is cleared only after the write, so a second call returns false, while a
        // write that throws leaves the id in place for another attempt. The connection state is
        // not checked here.
        writeMessage(new AckMessage(ackId));
        topicMessage.setPendingAckId(null);
        return true;
    }

    /**
     * Send a ping message to the broker.
     *
     * @throws APIException
     */
    public final void ping() throws APIException {
        if (isConnected()) {
            writeMessage(new ServerPingMessageImpl());
        }
    }

    /**
     * Close the connection.
     *
     * @return boolean TRUE if was connected
     */
    public final synchronized boolean close() {
        // Returns false and does nothing when not connected.
        if (!isConnected()) {
            return false;
        }
        // doClose runs while the helper is still open. Afterwards only the topic listener cache is
        // cleared; registered topic listeners stay in place.
        doClose();

        theHelper.close(true);
        theTopicListeners.clearCache();

        return true;
    }

    // Stub for subclasses
    protected void doClose() {
    }

    /**
     * Method to pass a received message to listeners.
     *
     * @param message
     */
    public final void notifyMessage(final TopicMessageImpl message) {
        ServerConnection connection = getConnection();
        // Topic listeners are offered the message first. When they report it handled, the
        // connection listener is not called.
        if (theTopicListeners.hasTopicListeners()) {
            if (theTopicListeners.notifyListeners(connection, message)) {
                return;
            }
        }

        try {
            theListener.messageFromServer(connection, message);
        }
        catch (Throwable ex) {
            if (LOG.isErrorEnabled()) {
                LOG.error(I18nUtils.getText("API_LISTENER_ERROR"), "ServerConnectionListener.messageFromServer", //$NON-NLS-1$
                    theListener, ex);
            }
        }
    }

    /**
     * Method to notify listeners of a topic status change.
     * @param topicStatus
     */
    public final void notifyTopicStatusChange(final TopicStatusMessage topicStatus) {
        String topicName = topicStatus.getTopicName();
        String alias = topicStatus.getTopicAlias();
        TopicStatus status = topicStatus.getStatus();
        // Only a REMOVED status unmaps the alias and drops the topic's listeners, but every status
        // is still passed to the connection listener.
        if (status == TopicStatus.REMOVED) {
            // Unmap the topic alias
            if (alias != null && theTopicAliasMap != null) {
                theTopicAliasMap.unMap(alias);
            }
            theTopicListeners.topicDeleted(topicName);
        }
        try {
            theListener.serverTopicStatusChanged(getConnection(), topicName, status);
        }
        catch (Throwable ex) {
            if (LOG.isErrorEnabled()) {
                LOG.error(I18nUtils.getText("API_LISTENER_ERROR"), "ServerConnectionListener.serverTopicStatusChanged",
                    theListener, ex);
            }
        }
    }

    /**
     * Method to notify listeners of ping response.
     * @param pingMessage
     */
    public final void notifyPingResponse(final ServerPingMessage pingMessage) {
        // The field is read once into a local, so a concurrent setPingResponseListener(null)
        // cannot clear it between the null check and the call.
        ServerPingResponseListener listener = thePingListener;
        if (listener != null) {
            try {
                listener.serverPingResponse(getClientID(), pingMessage);
            }
            catch (Throwable ex) {
                if (LOG.isErrorEnabled()) {
                    LOG.error(I18nUtils.getText("API_LISTENER_ERROR"),
                        "ServerPingResponseListener.serverPingResponse", listener, ex);
                }
            }
        }

    }

    /**
     * Notify listeners that the connection was rejected.
     */
    public final void notifyRejected() {
        // The state becomes REJECTED before the disconnect callback, so the listener can read it
        // there. Then close releases the helper if it still reports connected.
        setState(ServerConnectionState.REJECTED);
        notifyDisconnected();
        close();
    }

    /**
     * Notify listeners that the server connection has been lost.
     */
    public final void notifyDisconnected() {
        try {
            theListener.serverDisconnected(getConnection());
        }
        catch (Throwable ex) {
            if (LOG.isErrorEnabled()) {
                LOG.error(I18nUtils.getText("API_LISTENER_ERROR"), "ServerConnectionListener.serverDisconnected",
                    theListener, ex);
            }
        }
    }

    /**
     * Notify listeners that the credentials were rejected.
     * @param rejectedMessage
     */
    public final void notifyCredentialsRejected(final CredentialsRejectedMessage rejectedMessage) {
        Credentials credentials = rejectedMessage.getCredentials();
        try {
            theListener.serverRejectedCredentials(getConnection(), credentials);
        }
        catch (Throwable ex) {
            if (LOG.isErrorEnabled()) {
                LOG.error(I18nUtils.getText("API_LISTENER_ERROR"),
                    "ServerConnectionListener.serverRejectedCredentials", theListener, ex);
            }
        }
    }

    /**
     * @param state the ServerConnectionState
     */
    public final void setState(final ServerConnectionState state) {
        theHelper.setState(state);
    }

    /**
     * @return ServerConnectionState
     */
    public final ServerConnectionState getState() {
        return theHelper.getState();
    }

    /**
     * Create a delta message.
     *
     * @param topicName
     *            the topic to be updated.
     * @return the delta message
     * @throws MessageException
     *             if there is a message error.
     */
    public final TopicMessage createDeltaMessage(final String topicName) throws MessageException {
        // Delta messages share this connection's alias map instance, which is cleared in place on
        // connect and failover rather than replaced.
        return new DeltaMessage(topicName, ConfigManager.getConfig().getDefaultDeltaMessageCapacity(),
            theTopicAliasMap);
    }

    /**
     * Create a delta message with the specified capacity.
     *
     * @param topicName
     * @param maxDeltas
     * @return TopicMessage
     * @throws MessageException
     */
    public final TopicMessage createDeltaMessage(final String topicName, final int maxDeltas) throws MessageException {
        return new DeltaMessage(topicName, maxDeltas, theTopicAliasMap);
    }

    /**
     * Create a topic load message with the specified topic name.
     *
     * @param topicName
     *            the topic name.
     * @return the TopicLoadMessage.
     * @throws MessageException
     *             if unable to create the message.
     */
    public final TopicMessage createLoadMessage(final String topicName) throws MessageException {
        return new TopicLoadMessage(topicName, ConfigManager.getConfig().getDefaultLoadMessageCapacity());
    }

    /**
     * Create a topic load message with the specified topic name.
     *
     * @param topicName
     * @param maxLoads
     * @return TopicMessage
     * @throws MessageException
     */
    public final TopicMessage createLoadMessage(final String topicName, final int maxLoads) throws MessageException {
        return new TopicLoadMessage(topicName, maxLoads);
    }

    /**
     * Add a priority topic listener.
     * @param topicName
     * @param topicListener
     */
    public final void addPriorityTopicListener(final String topicName, final TopicListener topicListener) {
        theTopicListeners.addPriorityTopicListener(topicName, topicListener);
    }

    /**
     * Add a topic listener for a set of topic patterns.
     *
     * @param topicListener
     * @param topicPatterns
     * @throws TopicInvalidException
     */
    public final void addTopicListener(final TopicListener topicListener, final String... topicPatterns)
        throws TopicInvalidException {
        theTopicListeners.addTopicListener(topicListener, topicPatterns);
    }

    /**
     * Add a topic listener for a set of topic patterns.
     *
     * @param topicListener
     * @param topics
     * @throws TopicInvalidException
     */
    public final void addTopicListener(final TopicListener topicListener, final TopicSet topics)
        throws TopicInvalidException {
        theTopicListeners.addTopicListener(topicListener, topics);
    }

    /**
     * Remove a topic listener.
     *
     * @param topicListener
     * @return true if a listener was removed.
     */
    public final boolean removeTopicListener(final TopicListener topicListener) {
        return theTopicListeners.removeTopicListener(topicListener);
    }

    /**
     * @return TopicAliasMap.
     */
    public final TopicAliasMap getTopicAliasMap() {
        return theTopicAliasMap;
    }

    /**
     * @return int
     */
    public final int getServerProtocolVersion() {
        return theHelper.getServerProtocolVersion();
    }

    /**
     * Sends credentials to the server.
     * @param credentials
     * @throws APIException
     */
    public final void sendCredentials(final Credentials credentials) throws APIException {
        // The checks run in this order: null credentials, then connection, then protocol version 2
        // or later.
        if (credentials == null) {
            throw new APIException("Null credentials");
        }
        if (!isConnected()) {
            throw new APIException("Can only send credentials when connected");
        }
        if (getServerProtocolVersion() < 2) {
            throw new APIException("Server does not support send credentials");
        }
        writeMessage(new CredentialsMessage(credentials));
    }

    /**
     * Set current ServerDetails
     *
     * @param serverDetails
     * @return boolean indicating whether server details were set.
     * @throws APIException
     */
    private boolean setCurrentServerDetails(final ServerDetails serverDetails) throws APIException {

        // The helper is updated even with null, so exhaustion also clears the helper's current
        // server before false is returned.
        theHelper.setServerDetails(serverDetails);
        if (serverDetails == null) {
            return false;
        }

        // A server timeout below 1 means the connection-wide value is used. For example, 0 on the
        // server and 5000 on the connection gives 5000.
        theConnectionTimeout = serverDetails.getConnectionTimeout();
        if (theConnectionTimeout < 1) {
            theConnectionTimeout = theConnectionDetails.getConnectionTimeout();
        }

        // Topics are only filled in when none are held. Topics passed to connect win over
        // per-server topics, which win over connection-wide topics, and the result is never null.
        // Once filled from the first server, the same set is kept for later servers in the
        // sequence.
        if (theTopics == null) {
            theTopics = serverDetails.getTopics();
            if (theTopics == null) {
                theTopics = theConnectionDetails.getTopics();
            }
            if (theTopics == null) {
                theTopics = new TopicSet();
            }
        }

        // Per-server credentials win over connection-wide ones. Both may be absent, which leaves
        // null.
        theCredentials = serverDetails.getCredentials();
        if (theCredentials == null) {
            theCredentials = theConnectionDetails.getCredentials();
        }
        // A per-server auto-acknowledge value is used only when that server explicitly set one, so
        // an unset server value does not override the connection-wide setting. The cast requires
        // the server details to be a ServerDetailsImpl.
        if (((ServerDetailsImpl)serverDetails).isAutoAcknowledgingSpecified()) {
            thisIsAutoAcknowledging = serverDetails.isAutoAcknowledging();
        }
        else {
            thisIsAutoAcknowledging = theConnectionDetails.isAutoAcknowledging();
        }

        return true;
    }

    /**
     * @return the connection timeout
     */
    public final long getConnectionTimeout() {
        return theConnectionTimeout;
    }

    /**
     * @return the TopicSet
     */
    public final TopicSet getTopics() {
        // Never returns null; an empty set is created on demand and kept.
        if (theTopics == null) {
            theTopics = new TopicSet();
        }
        return theTopics;
    }

    /**
     * @return Credentials
     */
    public final Credentials getCredentials() {
        return theCredentials;
    }

    /**
     * @return the boolean
     */
    public final boolean isAutoAcknowledging() {
        return thisIsAutoAcknowledging;
    }

    /**
     * Records the current time as the last interaction.
     */
    public final void setLastInteraction() {
        theLastInteraction = System.currentTimeMillis();
    }

    /**
     * @return last interaction
     */
    public final long getLastInteraction() {
        return theLastInteraction;
    }

    /**
     * @param message
     * @throws APIException
     */
    public void writeMessage(final Message message) throws APIException {

        boolean sent = false;
        if (message.isTopicMessage()) {
            // Fragment if required
            TopicMessageImpl topicMessage = (TopicMessageImpl)message;
            // A message that needs fragmentation is sent as its fragments instead of whole. If
            // fragment() yields zero fragments, the whole message is sent instead.
            if (topicMessage.requiresFragmentation()) {
                int fragmentCount = topicMessage.fragment();
                if (fragmentCount > 0) {
                    for (TopicMessage fragment : topicMessage.getFragments()) {
                        theHelper.sendMessage(fragment);
                    }
                    sent = true;
                }
            }
        }

        if (!sent) {
            theHelper.sendMessage(message);
        }
        // The message is locked only after the send completes, so a message whose send throws
        // stays unlocked. Fragmented messages are locked as well.
        if (message instanceof MessageImpl) {
            ((MessageImpl)message).setLocked(true);
        }
        // Only reached when every send succeeded, so a failed write does not count as an
        // interaction.
        setLastInteraction();
    }

    /**
     * @return MessageChannel
     */
    protected final MessageChannel getMessageChannel() {
        // Null-safe because theHelper is still null while createHelper runs in the constructor.
        return theHelper == null ? null : theHelper.getMessageChannel();
    }

    /**
     * Create a ServiceTopicHandler.
     *
     * @param topicMessage
     *            the message from the host topic.
     * @param listener
     *            the listener to handle request callbacks.
     * @return the ServiceTopicHandler.
     * @throws APIException
     *             if unable to create a handler for the topic.
     */
    public ServiceTopicHandler createServiceTopicHandler(final TopicMessage topicMessage,
        final ServiceTopicListener listener) throws APIException {
        return new ServiceTopicHandlerImpl(this, topicMessage, listener);
    }

    /**
     * Create a PagedTopicHandler with the specified TopicMessage and listener.
     *
     * @param topicMessage
     * @param listener
     * @return PagedTopicHandler
     */
    public PagedTopicHandler createPagedTopicHandler(final TopicMessage topicMessage, final PagedTopicListener listener)
        throws APIException {
        return new PagedTopicHandlerImpl(this, topicMessage, listener);
    }

    /**
     * Create a TopicNotifyTopicHandler.
     * @see TopicNotifyTopicHandler
     *
     * @param topicMessage
     * @param notificationLevel
     * @param listener
     * @return TopicNotifyTopicHandler
     * @throws APIException
     */
    public final TopicNotifyTopicHandler createTopicNotifyTopicHandler(final TopicMessage topicMessage,
        final TopicNotifyTopicHandler.NotificationLevel notificationLevel, final TopicNotifyTopicListener listener)
        throws APIException {
        TopicNotifyTopicHandler handler = new TopicNotifyTopicHandlerImpl(this, topicMessage, listener);
        handler.setNotificationDetails(notificationLevel, false, false);
        return handler;
    }

    /**
     * Create a TopicNotifyTopicHandler.
     * @see TopicNotifyTopicHandler
     *
     * @param topicMessage
     * @param listener
     * @return TopicNotifyTopicHandler
     * @throws APIException
     */
    public final TopicNotifyTopicHandler createTopicNotifyTopicHandler(final TopicMessage topicMessage,
        final TopicNotifyTopicListener listener) throws APIException {
        return new TopicNotifyTopicHandlerImpl(this, topicMessage, listener);
    }
}
