package com.dortaria.diffusion.api;

import com.dortaria.diffusion.api.client.notify.TopicNotifyTopicHandler;
import com.dortaria.diffusion.api.client.notify.TopicNotifyTopicListener;
import com.dortaria.diffusion.api.client.paging.PagedTopicHandler;
import com.dortaria.diffusion.api.client.paging.PagedTopicListener;
import com.dortaria.diffusion.api.client.service.ServiceTopicHandler;
import com.dortaria.diffusion.api.client.service.ServiceTopicListener;
import com.dortaria.diffusion.api.connection.ServerDetails;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.MessageSource;
import com.dortaria.diffusion.api.message.ServerPingResponseListener;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.TopicInvalidException;
import com.dortaria.diffusion.api.topic.TopicSet;

/**
 * ServerConnection provides the basic publish and subscription capabilities
 * for the <b>Diffusion</b> client.
 */
public interface ServerConnection extends MessageSource {
    /**
     * Get the name assigned to this connection instance.
     *
     * @return Connection name
     */
    String getName();

    /**
     * Return the server details. See {@link #getClientID()} if you need just
     * the client ID.
     *
     * @return Server details.
     */
    ServerDetails getServerDetails();

    /**
     * Get the client identifier by which this connection is known to the
     * server.
     *
     * @return Client identifier.
     */
    @Override
    String getClientID();

    /**
     * Get the current state of the connection.
     *
     * @return Connection state
     */
    ServerConnectionState getState();

    /**
     * Return whether the connection is connected.
     *
     * @return <code>true</code> if connected
     */
    boolean isConnected();

    /**
     * Returns true if the client connection has been reconnected.
     *
     * @return <code>true</code> when a reconnection has taken place.
     */
    boolean isReconnected();

    /**
     * Connect this client to the configured server destination.
     *
     * @return The client's connection identifier.
     * @throws AuthorisationException
     *            If the credentials were rejected by the server.
     * @throws APIException
     *            if the connection cannot be attempted
     */
    String connect() throws AuthorisationException, APIException;

    /**
     * Connect this client to the configured server destination, subscribing
     * to the given topics.
     *
     * @param subscriptions
     *            Topics to subscribe to.
     *
     * @return The client's connection identifier.
     * @throws AuthorisationException
     *            If the credentials were rejected by the server.
     * @throws TopicInvalidException
     *            If a given topic is invalid.
     * @throws APIException
     *            If the connection cannot be attempted.
     */
    String connect(TopicSet subscriptions) throws AuthorisationException,
        TopicInvalidException, APIException;

    /**
     * Connect this client to the configured server destination, subscribing
     * to the given topics.
     *
     * @param subscriptions
     *            Topics to subscribe to.
     * @return The client's connection identifier.
     * @throws AuthorisationException
     *            If the credentials were rejected by the server.
     * @throws APIException
     *            If the connection cannot be attempted.
     * @throws TopicInvalidException
     *            If a given topic is invalid.
     */
    String connect(String... subscriptions) throws AuthorisationException,
        TopicInvalidException, APIException;

    /**
     * Set handler for receiving ping responses from server.
     *
     * @param listener Ping Response Listener.
     */
    void setPingResponseListener(ServerPingResponseListener listener);

    /**
     * Set handler for receiving server acks of sent messages.
     *
     * @param listener Ack Listener to set.
     */
    void setAckListener(ServerAckListener listener);

    /**
     * Set the timeout value for waiting for acknowledgements from the server.
     *
     * @param timeout Timeout value in milliseconds.
     */
    void setAckTimeout(long timeout);

    /**
     * Return the timeout value in milliseconds for waiting for
     * acknowledgements from the server.
     *
     * @return Ack timeout.
     */
    long getAckTimeout();

    /**
     * Subscribe to all of the given set of topics.
     *
     * @param subscriptions Topics to subscribe to.
     *
     * @throws TopicInvalidException
     *            if a topic is invalid
     * @throws APIException
     *            if the subscription cannot be made.
     */
    void subscribe(TopicSet subscriptions) throws TopicInvalidException,
        APIException;

    /**
     * Subscribe to the given topics.
     *
     * @see #subscribe(TopicSet)
     *
     * @param topics Topics for subscription
     *
     * @throws TopicInvalidException
     *            if a topic is invalid
     * @throws APIException
     *            if the subscription cannot be made.
     */
    void subscribe(String... topics) throws TopicInvalidException,
        APIException;

    /**
     * Unsubscribe from a given set of topics.
     *
     * @param subscriptions Topics to unsubscribe from.
     *
     * @throws TopicInvalidException
     *            if a topic is invalid
     * @throws APIException
     *            if the unsubscription cannot be made.
     */
    void unsubscribe(TopicSet subscriptions) throws TopicInvalidException,
        APIException;

    /**
     * Unsubscribe from the given topics.
     *
     * @param topics Topics to unsubscribe from.
     *
     * @throws TopicInvalidException
     *            if a topic is invalid
     * @throws APIException
     *            if the unsubscription cannot be made.
     */
    void unsubscribe(String... topics) throws TopicInvalidException,
        APIException;

    /**
     * Fetch the state of the given set of topics.
     *
     * @param topics Topics to fetch.
     * @param selectors Optional additional topic selectors.
     *
     * @throws TopicInvalidException if a topic is invalid
     * @throws APIException
     *            if the fetch cannot be made.
     */
    void fetch(TopicSet topics, String... selectors)
        throws TopicInvalidException, APIException;

    /**
     * Fetch the state of the given topic.
     *
     * @param topic Topic to fetch.
     * @param selectors Optional additional topic selectors.
     *
     * @throws TopicInvalidException if a topic is invalid
     * @throws APIException
     *            if the fetch cannot be made.
     */
    void fetch(String topic, String... selectors)
        throws TopicInvalidException, APIException;

    /**
     * Create a delta message object for publication.
     *
     * @param path
     *            Topic Path
     *
     * @return Topic message
     * @throws MessageException
     *            In case of invalid topic.
     */
    TopicMessage createDeltaMessage(String path) throws MessageException;

    /**
     * Create a delta message object for publication.
     *
     * @param path
     *            Topic Path
     * @param priority
     *            Priority
     *
     * @return Topic message
     * @throws MessageException
     *            In case of invalid topic
     */
    TopicMessage createDeltaMessage(String path, int priority)
        throws MessageException;

    /**
     * Create a load message object for publication.
     *
     * @param path
     *            Topic Path
     *
     * @return Topic message
     * @throws MessageException
     *            In case of invalid topic
     */
    TopicMessage createLoadMessage(String path) throws MessageException;

    /**
     * Create a load message object for publication.
     *
     * @param path
     *            Topic Path
     * @param priority
     *            Priority
     *
     * @return Topic message
     * @throws MessageException
     *            In case of invalid topic
     */
    TopicMessage createLoadMessage(String path, int priority)
        throws MessageException;

    /**
     * Sends a message to the server.
     *
     * @param message
     *            Message to send
     * @return true if message is accepted for sending
     * @throws APIException
     *            if the message cannot be sent
     */
    boolean send(TopicMessage message) throws APIException;

    /**
     * Send credentials to the server.
     *
     * @param credentials
     *            Credentials to send
     *
     * @throws APIException if the credentials cannot be sent.
     */
    void sendCredentials(Credentials credentials) throws APIException;

    /**
     * Acknowledge a message received from the server.
     *
     * @param message Message to acknowledge
     *
     * @return <code>true</code> if the acknowledgement was accepted.
     *
     * @throws APIException
     *            if the acknowledgement cannot be sent.
     *
     * @see #setAckListener(ServerAckListener)
     */
    boolean acknowledge(TopicMessage message) throws APIException;

    /**
     * Send a ping request to the server.
     *
     * @throws APIException if the ping cannot be sent
     *
     * @see #setPingResponseListener(ServerPingResponseListener)
     */
    void ping() throws APIException;

    /**
     * Close this connection.
     *
     * @return <code>true</code> when the close was successful, <code>false</code>
     * when it failed.
     */
    boolean close();

    /**
     * Get the server's protocol version.
     *
     * @return Server protocol version.
     */
    int getServerProtocolVersion();

    /**
     * Return the time of the last interaction on this connection.
     *
     * @return Last interaction time
     *
     * @see System#currentTimeMillis()
     */
    long getLastInteraction();

    /**
     * Create a handler for a service topic.
     *
     * @param message
     *            Topic load message
     * @param listener
     *            Listener for service topic events.
     *
     * @return ServiceTopicHandler Representation of the service.
     *
     * @throws APIException
     *            if the handler cannot be created.
     */
    ServiceTopicHandler createServiceTopicHandler(TopicMessage message,
        ServiceTopicListener listener) throws APIException;

    /**
     * Create a handler for a paged topic.
     *
     * @param message
     *            Topic load message
     * @param listener
     *            Listener for paged topic events.
     *
     * @return PagedTopicHandler Representation of a paged topic on the server.
     *
     * @throws APIException
     *            if the handler cannot be created.
     */
    PagedTopicHandler createPagedTopicHandler(
        TopicMessage message, PagedTopicListener listener) throws APIException;

    /**
     * Create a handler for a topic notify topic.
     *
     * @param message
     *            Topic load message
     * @param notifyLevel
     *            Notification level.
     * @param listener
     *            Listener for topic notifications.
     *
     * @return TopicNotifyTopicHandler Representation of the Topic Handler.
     *
     * @throws APIException
     *            if the handler cannot be created.
     */
    TopicNotifyTopicHandler createTopicNotifyTopicHandler(
        TopicMessage message, TopicNotifyTopicHandler.NotificationLevel notifyLevel,
            TopicNotifyTopicListener listener) throws APIException;

    /**
     * Create a handler for a topic notify topic.
     *
     * @param message
     *            Topic load message
     * @param listener
     *            Listener for topic notifications.
     *
     * @return TopicNotifyTopicHandler Representation of the Topic Handler.
     *
     * @throws APIException
     *            if the handler cannot be created.
     */
    TopicNotifyTopicHandler createTopicNotifyTopicHandler(
        TopicMessage message, TopicNotifyTopicListener listener) throws APIException;
}
