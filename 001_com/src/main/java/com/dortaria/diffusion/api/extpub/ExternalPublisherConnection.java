package com.dortaria.diffusion.api.extpub;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.APILogs;
import com.dortaria.diffusion.api.connection.TCPServerDetails;
import com.dortaria.diffusion.api.internal.nio.NIOOutboundConnectionController;
import com.dortaria.diffusion.api.internal.nio.NIOOutboundConnectionHandler;
import com.dortaria.diffusion.api.message.ClientTopicMessage;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.TopicInvalidException;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.api.whois.WhoIsDetails;
import com.dortaria.diffusion.connection.ConnectionException;
import com.dortaria.diffusion.connection.GenericConnector;
import com.dortaria.diffusion.connection.NIOConnectionChannel;
import com.dortaria.diffusion.exceptions.InboundMessageException;
import com.dortaria.diffusion.message.DeltaMessage;
import com.dortaria.diffusion.message.MessageImpl;
import com.dortaria.diffusion.message.TopicAddMessage;
import com.dortaria.diffusion.message.TopicRemoveMessage;
import com.dortaria.diffusion.message.extpub.ClientClosedNotification;
import com.dortaria.diffusion.message.extpub.ClientConnectedNotification;
import com.dortaria.diffusion.message.extpub.ClientDeltaNormalMessage;
import com.dortaria.diffusion.message.extpub.ClientExclusiveDeltaMessage;
import com.dortaria.diffusion.message.extpub.ClientInvalidSubscriptionNotification;
import com.dortaria.diffusion.message.extpub.ClientQueueThresholdNotification;
import com.dortaria.diffusion.message.extpub.ClientResolvedNotification;
import com.dortaria.diffusion.message.extpub.ClientSubscribedNotification;
import com.dortaria.diffusion.message.extpub.ClientTopicLoadMessage;
import com.dortaria.diffusion.message.extpub.ClientUnsubscribedNotification;
import com.dortaria.diffusion.message.extpub.ExternalPublisherControlMessage;
import com.dortaria.diffusion.message.extpub.MessageToExternalPublisherUnpacker;
import com.dortaria.diffusion.nio.buffers.ByteBuffers;
import com.dortaria.diffusion.publisher.ExternalPublisherNotifications;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The ExternalPublisherConnection allows an external publisher client to connect to a server.
 * Instances of ExternalPublisherListener registered against topics are used to
 * notify the client of server events.
 * <p>
 * An external publisher connection is used to connect to a server so that topic
 * messages may be published to clients connected to the same server.
 * <p>
 * ExternalPublisherListener methods are invoked when a client subscribes to
 * a topic associated with this connection or returns a ClientTopicMessage for
 * processing.
 */
public final class ExternalPublisherConnection {

    /**
     * The default port for an external publisher client to connect to.
     */
    public static final int DEFAULT_PORT = 3096;
    /**
     * The default name which an external publisher uses to connect.
     */
    public static final String DEFAULT_NAME = "ExternalPublisher";

    private TCPServerDetails theServerDetails;
    private String thePublisherName = DEFAULT_NAME;
    /**
     * Topics registered while disconnected. They are sent in the connect handshake and decide
     * which topics survive a publisher stop.
     */
    private TopicSet theInitialTopicSet = new TopicSet();
    /**
     * Each topic maps to exactly one listener. Registering a topic again replaces its listener,
     * and the key set is the registered topic set used by getTopics and publish checks.
     */
    private Map<String, ExternalPublisherListener> theTopicMap =
        new LinkedHashMap<String, ExternalPublisherListener>();
    private NIOOutboundConnectionController theController;
    private ExternalPublisherNotifications theNotifications =
        new ExternalPublisherNotifications();

    private boolean thisIsStopped = false;

    /**
     * Create a new instance of a External Publisher Connection configured to
     * connect to the specified host and port and use the specified name to
     * identify the publisher.
     *
     * @param publisherName    The name used to connect to the server.
     * @param host    The host to connect to.
     * @param port    The port to connect to.
     *
     * @throws    APIException if there is a problem creating the connection.
     */
    public ExternalPublisherConnection(
        String publisherName,
        String host,
        int port)
        throws APIException {
        theServerDetails = new TCPServerDetails(host, port);
        theController =
            new NIOOutboundConnectionController(
                theServerDetails,
                new ExternalPublisherConnectionHandler());
        // Must come after the controller is created, because setPublisherName calls isConnected(),
        // which reads theController.
        setPublisherName(publisherName);
    }

    /**
     * Create a new instance of a External Publisher Connection configured to connect
     * to port 3096 with no host specified.
     *
     * @throws    APIException if there is a problem creating the connection.
     */
    public ExternalPublisherConnection() throws APIException {
        // The publisher name stays DEFAULT_NAME unless setPublisherName is called before
        // connecting.
        theServerDetails = new TCPServerDetails(null, DEFAULT_PORT);
        theController =
            new NIOOutboundConnectionController(
                theServerDetails,
                new ExternalPublisherConnectionHandler());
    }

    /**
     * The TCPServerDetails describe the server host and port for the connection.
     *
     * Use this object to get the configured host and port and the
     * input and output buffer sizes.
     *
     * @return    Get the server details.
     */
    public TCPServerDetails getServerDetails() {
        return theServerDetails;
    }

    /**
     * Set the name of this external publisher that will be used by the server
     * to match clients with publishers.
     *
     * @param    name    The publisher name.
     *
     * @throws    APIException if name is null or blank, or if the
     *        connection is connected.
     */
    public void setPublisherName(String name) throws APIException {
        if (name == null || name.trim().length() == 0) {
            throw new APIException("Publisher name not supplied");
        }

        if (isConnected()) {
            throw new APIException("Can not change publisher name whilst connected");
        }
        thePublisherName = name;
    }

    /**
     * Get the external publisher name.
     *
     * @return    The external publisher name.
     */
    public String getPublisherName() {
        return thePublisherName;
    }

    /**
     * Return the status of the connection.
     *
     * @return    True if connection to server is open.
     */
    public boolean isConnected() {
        return theController.isConnected();
    }

    /**
     * Return the status of the publisher i.e. whether it has been stopped by
     * the server.
     *
     * @return    True if publisher has been stopped.
     */
    public boolean isStopped() {
        return thisIsStopped;
    }

    /**
     * Registers the listener to the topics on this connection.
     * <p>
     * Topics not yet registered are sent to the server if connected,
     * otherwise they are added to the initial topics.
     *
     * @param listener the listener to receive the updates.
     *
     * @param topics the topics to publish updates on.
     *
     * @throws TopicInvalidException if the topic name was invalid.
     * @throws APIException if the publisher is connected but stopped.
     */
    public void register(ExternalPublisherListener listener,
                         TopicSet topics)
        throws TopicInvalidException, APIException {

        // A null or empty set returns before validation, so it never throws.
        if (topics == null || topics.isEmpty()) {
            return;
        }

        // Validation runs before any state changes, so an invalid name leaves the map, the initial
        // set and the server untouched.
        topics.validate(false);

        TopicSet topicsToRegister = new TopicSet();

        for (String topic : topics) {

            ExternalPublisherListener currentListener = getTopicListener(topic);

            // Only topics with no listener yet are sent or added to the initial set. Already
            // registered ones just get their listener replaced in the loop below.
            if (currentListener == null) {
                topicsToRegister.add(topic);
            }
        }

        if (isConnected()) {
            // Thrown before the map is updated, so a stopped publisher keeps its previous
            // registrations.
            if (isStopped()) {
                throw new APIException("Publisher is stopped");
            }
            // Notify server of additional topics
            theController.writeMessage(new TopicAddMessage(topicsToRegister));
        }
        else {
            // Accumulate initial topics
            theInitialTopicSet.addAll(topicsToRegister);
        }

        // Update the listener associated with the topic name
        for (String topic : topics) {
            // Every given topic is mapped, not just the new ones. For example, registering {a,b}
            // when a is already mapped sends only b, but both now point at this listener.
            theTopicMap.put(topic, listener);
        }
    }

    /**
     * Registers the listener to the topics on this connection.
     *
     * @param listener the listener to receive the updates.
     *
     * @param topics the topics to publish updates on.
     *
     * @throws TopicInvalidException if the topic name was invalid.
     * @throws APIException if the publisher is connected but stopped.
     */
    public void register(ExternalPublisherListener listener,
                         String... topics)
        throws TopicInvalidException, APIException {

        register(listener, new TopicSet(topics));
    }

    /**
     * Returns a copy of the registered topics on this connection.
     * @return the registered topics.
     */
    public TopicSet getTopics() {
        return new TopicSet(theTopicMap.keySet());
    }

    /**
     * Returns a copy of the initial topics, i.e. those registered while
     * not connected.
     *
     * @return the initial topics.
     */
    public TopicSet getInitialTopics() {
        return new TopicSet(theInitialTopicSet);
    }

    /**
     * Unregisters the listener for the topics on this connection.
     *
     * @param topics the topics to unregister.
     *
     * @throws TopicInvalidException if the topic name was invalid.
     * @throws APIException if all topics would be unregistered or the
     * publisher is connected but stopped.
     */
    public void unregister(TopicSet topics)
        throws TopicInvalidException, APIException {

        if (topics == null || topics.isEmpty()) {
            return;
        }

        topics.validate(false);

        TopicSet topicsToUnregister = new TopicSet();

        // Add topic if currently registered
        for (String topic : topics) {

            ExternalPublisherListener listener = getTopicListener(topic);

            if (listener != null) {
                topicsToUnregister.add(topic);
            }
        }

        // Topics that were not registered are ignored. If none were, nothing is sent or changed.
        if (topicsToUnregister.isEmpty()) {
            return;
        }

        // Must have at least one topic registered
        if (topicsToUnregister.size() == theTopicMap.size()) {
            throw new APIException("All topics can not be unregistered");
        }

        if (isConnected()) {
            if (isStopped()) {
                throw new APIException("Publisher is stopped");
            }
            theController.writeMessage(new TopicRemoveMessage(topicsToUnregister));
        }
        else {
            // While disconnected, removal from the initial set keeps these topics out of the
            // connect handshake.
            theInitialTopicSet.removeAll(topicsToUnregister);
        }

        // The map is changed last, after every check and the send, so a thrown exception leaves
        // the registrations as they were.
        for (String topic : topicsToUnregister) {
            theTopicMap.remove(topic);
        }
    }

    /**
     * Unregisters the listener for the topics on this connection.
     *
     * @param topics the topics to unregister.
     *
     * @throws TopicInvalidException if the topic name was invalid.
     * @throws APIException if all topics would be unregistered or the
     * publisher is connected but stopped.
     */
    public void unregister(String... topics) throws TopicInvalidException, APIException {

        unregister(new TopicSet(topics));
    }

    /**
     * Returns the topic listener for the topic name.
     *
     * @param topic the topic name.
     *
     * @return the topic listener or <code>null</code> if no listener was found.
     */
    private ExternalPublisherListener getTopicListener(String topic) {

        return theTopicMap.get(topic);
    }

    /**
     * The notifications to send to the server.
     *
     * @param notifications the notifications to send.
     *
     * @throws APIException if the publisher is connected.
     */
    public void setNotifications(NotificationType ... notifications)
            throws APIException {

        // Notifications travel only in the connect handshake, so a change made while connected
        // would not reach the server.
        if (isConnected()) {
            throw new APIException("Notifications must be set before connection");
        }

        getNotifications().set(notifications);
    }

    /**
     * Connect the external publisher, unless already connected.
     *
     * @throws APIException if no topics are registered or the connection
     * fails.
     *
     */
    public void connect() throws APIException {

        if (!isConnected()) {

            // At least one registered topic is required before connecting; unregister refuses to
            // remove the last one.
            if (theTopicMap.isEmpty()) {
                throw new APIException("No topics registered");
            }

            try {
                theController.connect();
            }
            catch (Exception ex) {
                throw new APIException("Connection Failed", ex);
            }

        }
    }

    /**
     * Creates a client topic load message for the specified client ID.
     * <p>
     * Use this method in preference to ClientTopicLoadMessage
     * constructor as it pulls some pooled buffers.
     *
     * @param    topicName    Topic name for the message.
     * @param    clientID   the Client ID.
     *
     * @return    A new client topic load message.
     *
     * @throws    MessageException    if the topic name is invalid.
     */
    public ClientTopicMessage createLoadMessage(
        String topicName,
        String clientID)
        throws MessageException {

        return new ClientTopicLoadMessage(
            clientID,
            topicName,
            ByteBuffers.getDefaultLoadPool());
    }

    /**
     * Creates new TopicMessage for publication.
     * <p>
     * Use this method in preference to DeltaMessage
     * constructor as it pulls some pooled buffers.
     *
     * @param topicName the topic name.
     *
     * @return the TopicMessage.
     *
     * @throws MessageException if the topic name was invalid.
     */
    public TopicMessage createDeltaMessage(String topicName) throws MessageException {
        return new DeltaMessage(topicName, ByteBuffers.getDefaultDeltaPool(), null);
    }

    /**
     * Creates a client topic delta message for the specified client ID.
     * <p>
     * Use this method in preference to ClientDeltaNormalMessage
     * constructor as it pulls some pooled buffers.
     *
     * @param    topicName    Topic name for the message.
     * @param    clientID     Client ID.
     *
     * @return    A new client topic delta message.
     *
     * @throws    MessageException if the topic name is invalid.
     */
    public ClientTopicMessage createSingleClientMessage(
        String topicName,
        String clientID) throws MessageException {

        return new ClientDeltaNormalMessage(
            clientID,
            topicName,
            ByteBuffers.getDefaultDeltaPool());
    }

    /**
     * Creates an exclusive client topic delta message for the specified client
     * ID.
     * <p>
     * Use this method in preference to ClientExclusiveDeltaMessage
     * constructor as it pulls some pooled buffers.
     *
     * @param    topicName    Topic name for the message.
     * @param    clientID     Client ID.
     *
     * @return    A new client topic delta message.
     *
     * @throws    MessageException    if the topic name is invalid.
     */
    public ClientTopicMessage createExclusiveClientMessage(
        String topicName,
        String clientID)
        throws MessageException {

        return new ClientExclusiveDeltaMessage(
            clientID,
            topicName,
            ByteBuffers.getDefaultDeltaPool());
    }

    /**
     * Publish a topic message. A null message is ignored.
     *
     * @param    message the message to be sent.
     *
     * @throws    APIException if the publisher is stopped, the message is not
     * a delta, requires an acknowledgement, or its topic is not registered.
     */
    public void publishMessage(TopicMessage message) throws APIException {

        // The stopped check comes before the null check, so a null message still throws while
        // stopped.
        if (isStopped()) {
            throw new APIException("Publisher is stopped");
        }

        if (message == null) {
            return;
        }

        if (!message.isDelta()) {
            throw new APIException("Message is not a delta");
        }

        if (message.isAckRequired()) {
            throw new APIException("ACK Required Message Not Supported");
        }

        // Check message has been registered
        if (!theTopicMap.containsKey(message.getTopicName())) {
            throw new APIException("Message topic " + message.getTopicName()+" not registered");
        }

        theController.writeMessage(message);
    }

    /**
     * Send a client topic message to a specified client.
     *
     * @param message the topic message to publish.
     *
     * @throws APIException if the publisher is stopped, the message topic is
     * not registered or the message could not be sent.
     */
    public void publishMessage(ClientTopicMessage message) throws APIException {

        // Client messages skip the delta and acknowledgement checks applied to broadcast messages;
        // only stopped state and topic registration are checked.
        if (isStopped()) {
            throw new APIException("Publisher is stopped");
        }

        // Check message has been registered
        if (!theTopicMap.containsKey(message.getTopicName())) {
            throw new APIException("Message topic " + message.getTopicName()+" not registered");
        }
        try {
            theController.writeMessage(message);
        }
        catch (Throwable ex) {
            throw new APIException("Unable to send message", ex);
        }
    }

    /**
     * Passes a message from an event publisher to the topic's listener.
     *
     * @param message the message.
     */
    private void handleEventPublisherMessage(TopicMessage message) {

        // Messages for topics with no listener are dropped silently.
        ExternalPublisherListener listener =
            getTopicListener(message.getTopicName());

        // get the listener that should handle this topic.
        if (listener != null) {

            try {
                listener.messageFromEventPublisher(message);
            }
            catch (Throwable ex) {
                // Listener failures are logged and swallowed in every handler, so one failing
                // listener neither stops the others nor fails inbound message handling.
                APILogs.getLogger().severe(
                    "Failure calling onMessageFromEventPublisher in listener "
                    + listener,
                    ex);
            }
        }
    }

    /**
     * The client has returned a topic message for processing.
     *
     * @param message the message.
     */
    private void handleMessageFromClient(ClientTopicMessage message) {

        ExternalPublisherListener listener =
            getTopicListener(message.getTopicName());

        // get the listener that should handle this topic.
        if (listener != null) {
            try {
                listener.messageFromClient(message);
            }
            catch (Throwable ex) {
                APILogs.getLogger().severe(
                    "Failure calling onMessageFromClient in listener "
                    + listener,
                    ex);
            }
        }
    }

    /**
     * Inform the listeners that a client has connected.
     *
     * @param message the connected message.
     */
    private void handleClientConnected(ClientConnectedNotification message) {

        String clientId = message.getClientID();
        TopicSet topics = message.getTopics();

        // Inform *all* listeners
        for (ExternalPublisherListener listener : getListeners()) {
            try {
                listener.clientConnected(clientId, topics);
            }
            catch (Throwable ex) {
                APILogs.getLogger().severe(
                    "Failure calling clientConnected in listener "
                       + listener,
                    ex);
            }
        }
    }

    /**
     * Inform the listeners that a client's WhoIs details have been resolved.
     *
     * @param message the resolved message.
     */
    private void handleClientResolved(ClientResolvedNotification message) {

        String clientId = message.getClientID();
        WhoIsDetails whoIsDetails = message.getWhoIsDetails();

        // Inform *all* listeners
        for (ExternalPublisherListener listener : getListeners()) {
            try {
                listener.clientResolved(clientId, whoIsDetails);
            }
            catch (Throwable ex) {
                APILogs.getLogger().severe(
                    "Failure calling clientResolved in listener " + listener,
                    ex);
            }
        }
    }

    /**
     * Inform the listeners that a client has made an invalid topic subscription.
     *
     * @param message the invalid subscription message.
     */
    private void handleClientInvalidSubscription(ClientInvalidSubscriptionNotification message) {

        String clientId = message.getClientID();
        String topic = message.getTopic();

        // Inform *all* listeners
        for (ExternalPublisherListener listener : getListeners()) {
            try {
                listener.clientInvalidSubscription(clientId, topic);
            }
            catch (Throwable ex) {
                APILogs.getLogger().severe(
                       "Failure calling clientInvalidSubscription in listener " + listener,
                       ex);
            }
        }
    }

    /**
     * Inform this listener that a client has subscribed to a topic.
     *
     * @param message the message.
     */
    private void handleClientSubscribed(ClientSubscribedNotification message) {

        // Subscription events go only to the listener for that topic, not to all listeners.
        ExternalPublisherListener listener = getTopicListener(message.getTopic());

        // get the listener that should handle this topic.
        if (listener != null) {
            try {
                listener.clientSubscribed(message.getTopic(),
                                          message.getClientId());
            }
            catch (Throwable ex) {
                APILogs.getLogger().severe(
                    "Failure calling clientSubscribed in listener " + listener,
                    ex);
            }
        }
    }

    /**
     * Inform this listener that a client has unsubscribed from a topic.
     *
     * @param message the message.
     */
    private void handleClientUnsubscribed(ClientUnsubscribedNotification message) {

        ExternalPublisherListener listener = getTopicListener(message.getTopic());

        // get the listener that should handle this topic.
        if (listener != null) {

            try {
                listener.clientUnsubscribed(message.getClientId(), message.getTopic());
            }
            catch (Throwable ex) {
                APILogs.getLogger().severe(
                    "Failure calling clientUnsubscribed in listener " + listener,
                    ex);
            }
        }
    }

    /**
     * Handle the notification of a queue threshold.
     *
     * @param message the queue threshold message.
     */
    private void handleClientQueueThreshold(
        ClientQueueThresholdNotification message) {

        String clientID = message.getClientID();
        boolean upper = message.isUpper();
        int threshold = message.getThreshold();

        // Inform *all* listeners
        for (ExternalPublisherListener listener : getListeners()) {
            try {
                listener.clientQueueThreshold(clientID, upper, threshold);
            }
            catch (Throwable ex) {
                APILogs.getLogger().severe(
                    "Failure calling clientQueueThreshold in listener "
                       + listener,
                    ex);
            }
        }
    }

    /**
     * Informs the listeners that the external publisher has been started.
     */
    private void handlePublisherStarted() {
        // Cleared before the listeners run, so a listener may publish from inside publisherStarted
        // without being refused as stopped.
        thisIsStopped = false;
        for (ExternalPublisherListener listener : getListeners()) {
            try {
                listener.publisherStarted();
            }
            catch (Throwable ex) {
                APILogs.getLogger().severe("Failure calling publisherStarted in listener " + listener, ex);
            }
        }
    }

    /**
     * Informs the listeners that the external publisher has been stopped.
     */
    private void handlePublisherStopped() {

        thisIsStopped = true;
        // Listeners are captured before topics are pruned. A listener whose topics are all removed
        // below still receives publisherStopped.
        Set<ExternalPublisherListener> listeners = getListeners();

        // Remove any topics that are not initial topics from the map
        for (String topic : getTopics()) {
            // Only topics registered while disconnected, and so sent in the connect handshake,
            // survive a stop. For example, with initial {a} and later-added {b}, only a stays
            // registered.
            if (!theInitialTopicSet.contains(topic)) {
                theTopicMap.remove(topic);
            }
        }

        // Call stopped
        for (ExternalPublisherListener listener : listeners) {
            try {
                listener.publisherStopped();
            }
            catch (Throwable ex) {
                APILogs.getLogger().severe(
                    "Failure calling publisherStopped in listener " + listener, ex);
            }
        }
    }

    /**
     * Inform the listeners that a client has closed.
     *
     * @param message the closed message.
     */
    private void handleClientClosed(ClientClosedNotification message) {

        String clientId = message.getClientId();

        // Inform *all* listeners
        for (ExternalPublisherListener listener : getListeners()) {
            try {
                listener.clientClosed(clientId);
            }
            catch (Throwable ex) {
                APILogs.getLogger().severe(
                    "Failure calling clientClosed in listener " + listener,
                    ex);
            }
        }
    }

    /**
     * Close the connection to the server.
     *
     * @return true if this publisher was connected when close was called.
     */
    public synchronized boolean close() {

        if (!isConnected()) {
            return false;
        }

        theController.close(true);
        return true;
    }

    /**
     * Notify the listeners that the server has disconnected from this client.
     */
    private void notifyClose() {

        // Broadcast to every distinct listener, each passed this connection instance.
        for (ExternalPublisherListener listener : getListeners()) {
            try {
                listener.serverDisconnected(this);
            }
            catch (Throwable ex) {
                APILogs.getLogger().severe(
                    "Failure calling connectionClosed in listener " + listener, ex);
            }
        }

        // Reset after the listeners run. A new connection starts unstopped, and the registered
        // topics are kept for reconnection.
        thisIsStopped = false;
    }

    /**
     * Returns all registered listeners.
     *
     * @return the set of registered listeners.
     */
    private Set<ExternalPublisherListener> getListeners() {

        // A set, so a listener registered for several topics is called once per broadcast
        // notification. HashSet gives no order of calls.
        Set<ExternalPublisherListener> listeners = new HashSet<ExternalPublisherListener>();

        for (ExternalPublisherListener listener : theTopicMap.values()) {
            listeners.add(listener);
        }
        return listeners;
    }

    /**
     * Returns the notifications settings.
     */
    private ExternalPublisherNotifications getNotifications() {
        return theNotifications;
    }

    /**
     * Inner class that maps incoming requests onto the publisher listeners.
     * There is one instance of this per connection created to maintain
     * client context.
     */
    private class ExternalPublisherConnectionHandler
        implements NIOOutboundConnectionHandler {

        /**
         * Create a new instance of this class.
         */
        ExternalPublisherConnectionHandler() {
        }

        @Override
        public void connectionClosed() {
            notifyClose();
        }

        @Override
        public void connectionLost() {
            notifyClose();
        }

        @Override
        public void connect(NIOConnectionChannel connection)
            throws ConnectionException {
            // Connection type 2 identifies an external publisher
            GenericConnector.connect((byte) 2,
                                     connection,
                                     null,
                                     getPublisherName(),
                                     getInitialTopics().toString(),
                                     getNotifications().toString());
        }

        @Override
        public void handleBufferMessage(ByteBuffer bb) throws InboundMessageException {

            MessageImpl msg = MessageToExternalPublisherUnpacker.unpack(bb);

            // Tested before isTopicMessage so a client topic message goes to messageFromClient
            // even if it also reports itself as a topic message.
            if (msg.isClientTopicMessage()) {
                handleMessageFromClient((ClientTopicMessage)msg);
            }
            else if (msg.isTopicMessage()) {
                handleEventPublisherMessage((TopicMessage)msg);
            }
            else if (msg.isExternalPublisherControlMessage()) {

                ExternalPublisherControlMessage controlMessage =
                    (ExternalPublisherControlMessage)msg;

                if (controlMessage.isClientSubscribed()) {

                    handleClientSubscribed((ClientSubscribedNotification)msg);
                }
                else if (controlMessage.isClientConnected()) {

                    handleClientConnected((ClientConnectedNotification)msg);
                }
                else if (controlMessage.isClientResolved()) {

                    handleClientResolved((ClientResolvedNotification)msg);
                }
                else if (controlMessage.isClientUnsubscribed()) {

                    handleClientUnsubscribed((ClientUnsubscribedNotification)msg);
                }
                else if (controlMessage.isClientQueueThreshold()) {

                    handleClientQueueThreshold((ClientQueueThresholdNotification)msg);
                }
                else if (controlMessage.isClientClosed()) {

                    handleClientClosed((ClientClosedNotification)msg);
                }
                else if (controlMessage.isPublisherStarted()) {

                    handlePublisherStarted();
                }
                else if (controlMessage.isPublisherStopped()) {

                    handlePublisherStopped();
                }
                else if (controlMessage.isClientInvalidSubscription()) {

                    handleClientInvalidSubscription((ClientInvalidSubscriptionNotification)msg);
                }
                else {
                    // A control message of an unknown kind fails the same way as an unknown
                    // message type.
                    throw new InboundMessageException("Message not recognised " + msg);
                }
            }
            else if (msg.isCloseRequest()) {
                // A close request closes this connection; unlike the other branches, it calls no
                // listener directly.
                close();
            }
            else {
                throw new InboundMessageException("Message not recognised " + msg);
            }
        }

        @Override
        public int getInputBufferSize() {
            return theServerDetails.getInputBufferSize();
        }

        @Override
        public int getOutputBufferSize() {
            return theServerDetails.getOutputBufferSize();
        }
    }
}
