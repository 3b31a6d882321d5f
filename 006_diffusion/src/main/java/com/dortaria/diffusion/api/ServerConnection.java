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
import com.dortaria.diffusion.api.topic.TopicListener;
import com.dortaria.diffusion.api.topic.TopicSet;

/**
 * A connection to a server. Once connected it can be used to subscribe to topics on the server and to send messages
 * to it.
 *
 */
public interface ServerConnection extends MessageSource {
    /**
     * Retrieve the name of the Server Connection.
     *
     * @return The name of the Server Connection.
     */
    public String getName();

    /**
     * Retrieve the Server Details of the server.
     *
     * @return The Server Details instance.
     */
    public ServerDetails getServerDetails();

    /**
     * Retrieve the Client ID for this Server Connection.
     *
     * @return The Client ID.
     */
    @Override
    public String getClientID();

    /**
     * Access the state of this connection. The possible states are defined in {@link ServerConnectionState}.
     *
     * @return The connection state.
     */
    public ServerConnectionState getState();

    /**
     * Check whether this Server Connection is connected.
     *
     * @return <code>true</code> if this Server Connection is connected, else <code>false</code>.
     */
    public boolean isConnected();

    /**
     * Check whether this Server Connection has been reconnected.
     *
     * @return <code>true</code> if the Server Connection has been reconnected, else <code>false</code>.
     */
    public boolean isReconnected();

    /**
     * Connect this Server Connection to the server.
     *
     * @see ServerConnectionListener
     *
     * @return The result of connecting.
     *
     * @throws AuthorisationException
     *             If authorisation with the server fails
     * @throws APIException
     *             If the Server Connection cannot connect
     */
    public String connect() throws AuthorisationException, APIException;

    /**
     * Connect to the server, subscribing to the supplied topics.
     *
     * @see #connect()
     *
     * @param topics
     *            The topics to subscribe to.
     * @return The result of connecting.
     *
     * @throws AuthorisationException
     *             If authorisation with the server fails
     * @throws TopicInvalidException
     *             If a topic is invalid.
     * @throws APIException
     *             If the Server Connection cannot connect
     */
    public String connect(TopicSet topics) throws AuthorisationException, TopicInvalidException, APIException;

    /**
     * Connect to the server, subscribing to the supplied topics.
     *
     * @see #connect()
     *
     * @param topics
     *            The topics to subscribe to.
     * @return The result of connecting.
     *
     * @throws AuthorisationException
     *             If authorisation with the server fails
     * @throws TopicInvalidException
     *             If a topic is invalid.
     * @throws APIException
     *             If the Server Connection cannot connect
     */
    public String connect(String... topics) throws AuthorisationException, TopicInvalidException, APIException;

    /**
     * Set a listener to be informed of ping responses.
     *
     * @see ServerPingResponseListener
     *
     * @param listener
     *            The listener.
     */
    public void setPingResponseListener(ServerPingResponseListener listener);

    /**
     * Set a listener to be informed of messages that were not acknowledged.
     *
     * @see ServerAckListener
     *
     * @param listener
     *            The listener.
     */
    public void setAckListener(ServerAckListener listener);

    /**
     * Set the acknowledgement timeout for this Server Connection.
     *
     * @param timeout
     *            The acknowledgement timeout.
     */
    public void setAckTimeout(long timeout);

    /**
     * Return the acknowledgement timeout.
     *
     * @return The acknowledgement timeout.
     */
    public long getAckTimeout();

    /**
     * Subscribe to the topics in the supplied {@link TopicSet}.
     *
     * @param topics
     *            The topics to subscribe to.
     * @throws TopicInvalidException
     *             If a topic is invalid
     * @throws APIException
     *             If the subscription fails
     */
    public void subscribe(TopicSet topics) throws TopicInvalidException, APIException;

    /**
     * Subscribe to the supplied topics.
     *
     * @param topics
     *            The topics to subscribe to.
     * @throws TopicInvalidException
     *             If a topic is invalid.
     * @throws APIException
     *             If the subscription fails.
     */
    public void subscribe(String... topics) throws TopicInvalidException, APIException;

    /**
     * Unsubscribe from the topics in the supplied {@link TopicSet}.
     *
     * @param topics
     *            The topics to unsubscribe from.
     * @throws TopicInvalidException
     *             If a topic is invalid
     * @throws APIException
     *             If the unsubscription fails
     */
    public void unsubscribe(TopicSet topics) throws TopicInvalidException, APIException;

    /**
     * Unsubscribe from the supplied topics.
     *
     * @param topics
     *            The topics to unsubscribe from.
     * @throws TopicInvalidException
     *             If a topic is invalid
     * @throws APIException
     *             If the unsubscription fails
     */
    public void unsubscribe(String... topics) throws TopicInvalidException, APIException;

    /**
     * Fetch the current state of the topics in the supplied {@link TopicSet}.
     *
     * @param topics
     *           The topics to fetch.
     * @param selectors
     *           Topic selectors.
     *
     * @throws TopicInvalidException
     *             If a topic is invalid
     * @throws APIException
     *             If the fetch fails
     */
    public void fetch(TopicSet topics, String... selectors) throws TopicInvalidException, APIException;

    /**
     * Fetch the current state of the supplied topic.
     *
     * @param topic
     *           The topic to fetch.
     * @param selectors
     *           Topic selectors.
     *
     * @throws TopicInvalidException
     *             If the topic is invalid
     * @throws APIException
     *             If the fetch fails
     */
    public void fetch(String topic, String... selectors) throws TopicInvalidException, APIException;

    /**
     * Create a delta message for the given topic with the given priority, which can then be
     * {@link #send(TopicMessage) sent}.
     *
     * @param abstractTopic
     *            The topic of the message.
     * @param priority
     *            The priority of this message.
     * @return A TopicMessage that can be {@link #send(TopicMessage) sent}.
     * @throws MessageException
     *             If the message cannot be created.
     */
    public TopicMessage createDeltaMessage(String abstractTopic, int priority) throws MessageException;

    /**
     * Create a delta message for the given topic, which can then be {@link #send(TopicMessage) sent}.
     *
     * @param abstractTopic
     *            The topic of the message.
     * @return A TopicMessage that can be {@link #send(TopicMessage) sent}.
     * @throws MessageException
     *             If the message cannot be created.
     */
    public TopicMessage createDeltaMessage(String abstractTopic) throws MessageException;

    /**
     * Create a load message for the given topic with the given priority, which can then be
     * {@link #send(TopicMessage) sent}.
     *
     * @param abstractTopic
     *            The topic of the message.
     * @param priority
     *            The priority of this message.
     * @return A TopicMessage that can be {@link #send(TopicMessage) sent}.
     * @throws MessageException
     *             If the message cannot be created.
     */
    public TopicMessage createLoadMessage(String abstractTopic, int priority) throws MessageException;

    /**
     * Create a load message for the given topic, which can then be {@link #send(TopicMessage) sent}.
     *
     * @param abstractTopic
     *            The topic of the message.
     * @return A TopicMessage that can be {@link #send(TopicMessage) sent}.
     * @throws MessageException
     *             If the message cannot be created.
     */
    public TopicMessage createLoadMessage(String abstractTopic) throws MessageException;

    /**
     * Send a message using this Server Connection.
     *
     * @param tMsg
     *            The message to send.
     * @return The result of sending.
     * @throws APIException
     *             If the message cannot be sent.
     */
    public boolean send(TopicMessage tMsg) throws APIException;

    /**
     * Send credentials to the server.
     *
     * @param credentials
     *            The credentials to send.
     * @throws APIException
     *             If the credentials cannot be sent.
     */
    public void sendCredentials(Credentials credentials) throws APIException;

    /**
     * Acknowledges a previously received TopicMessage.
     *
     * @param tMsg
     *            The message to acknowledge.
     * @return The result of acknowledging.
     * @throws APIException
     *             If the acknowledgement fails.
     */
    public boolean acknowledge(TopicMessage tMsg) throws APIException;

    /**
     * Ping the server. Responses are reported to the listener set with
     * {@link #setPingResponseListener(ServerPingResponseListener)}.
     *
     * @throws APIException
     *             If the ping cannot be sent.
     */
    public void ping() throws APIException;

    /**
     * Close this Server Connection.
     *
     * @return The result of closing.
     */
    public boolean close();

    /**
     * Return the protocol version of the server that this connection is connected to.
     *
     * @return The server protocol version.
     */
    public int getServerProtocolVersion();

    /**
     * Access the time of the last interaction with the server.
     *
     * @return Time of last interaction with the server.
     */
    public long getLastInteraction();

    /**
     * Creates a {@link ServiceTopicHandler} for the topic of the given message.
     *
     * @param tMsg The message giving the service topic.
     * @param serviceListener The listener for service requests.
     * @return The service topic handler.
     * @throws APIException If the handler cannot be created.
     */
    public ServiceTopicHandler createServiceTopicHandler(TopicMessage tMsg, ServiceTopicListener serviceListener) throws APIException;

    /**
     * Creates a {@link PagedTopicHandler} for the topic of the given message.
     *
     * @param tMsg The message giving the paged topic.
     * @param pagedTopicListener The listener for paging.
     * @return The paged topic handler.
     * @throws APIException If the handler cannot be created.
     */
    public PagedTopicHandler createPagedTopicHandler(TopicMessage tMsg, PagedTopicListener pagedTopicListener) throws APIException;

    /**
     * Creates a topic notification topic handler for the topic of the given message.
     *
     * @param tMsg The message giving the topic.
     * @param topicNotifyLevel The topic notification level.
     * @param listener The listener to be notified about topic events.
     * @return The topic notification topic handler.
     * @throws APIException If the handler cannot be created.
     * @deprecated Use {@link #createTopicNotifyTopicHandler(TopicMessage, TopicNotifyTopicListener)}
     */
    @Deprecated
    public TopicNotifyTopicHandler createTopicNotifyTopicHandler(TopicMessage tMsg,
                                                                 TopicNotifyTopicHandler.NotificationLevel topicNotifyLevel,
                                                                 TopicNotifyTopicListener listener) throws APIException;

    /**
     * Creates a topic notification topic handler for the topic of the given message.
     *
     * @param tMsg The message giving the topic.
     * @param topicNotifyListener The listener to be notified about topic events.
     * @return The topic notification topic handler.
     * @throws APIException If the handler cannot be created.
     */
    public TopicNotifyTopicHandler createTopicNotifyTopicHandler(TopicMessage tMsg,
                                                                 TopicNotifyTopicListener topicNotifyListener) throws APIException;

    /**
     * Set the listener that will receive server connection events.
     *
     * @param listener The server connection listener.
     */
    public void setListener(ServerConnectionListener listener);

    /**
     * Add a topic listener for the topics in the given topic set.
     *
     * @param topicListener The topic listener.
     * @param topics The topics to listen to.
     * @throws APIException If the listener cannot be added.
     */
    public void addTopicListener(TopicListener topicListener, TopicSet topics) throws APIException;

    /**
     * Add a topic listener for the given topics.
     *
     * @param topicListener The topic listener.
     * @param topics The topics to listen to.
     * @throws APIException If the listener cannot be added.
     */
    public void addTopicListener(TopicListener topicListener, String... topics) throws APIException;

    /**
     * Remove a topic listener.
     *
     * @param topicListener The topic listener to remove.
     * @return true if found, else false.
     */
    public boolean removeTopicListener(TopicListener topicListener);

} // ServerConnection
