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
 * Interface representing a connection to a Diffusion server. This represents the functionality required by a Java
 * Diffusion client to communicate with the server.
 *
 */
@Deprecated
public interface ServerConnection extends MessageSource
{
    /**
     * get the client name
     *
     * @return returns the client name or null if not set.
     */
    public String getName();

    /**
     * get the server details
     *
     * @return returns the server details.
     */
    public ServerDetails getServerDetails();

    /**
     * get the client ID
     *
     * @return returns the client ID.
     */
    @Override
    public String getClientID();

    /**
     * Get the current connection state.
     *
     * @return the current ServerConnectionState
     * @see ServerConnectionState
     */
    public ServerConnectionState getState();

    /**
     * check if we are connected to the server or not
     *
     * @return a boolean to indicate if connected or not
     */
    public boolean isConnected();

    /**
     * check if there has been a reconnection
     *
     * @return returns a boolean to indicate whether a reconnection occurred.
     */
    public boolean isReconnected();

    /**
     * Connect to the server.
     *
     * @return String userId
     *
     * @throws com.dortaria.diffusion.api.AuthorisationException user not authorised to connect
     * @throws com.dortaria.diffusion.api.APIException if connect fails
     *
     */
    public String connect() throws AuthorisationException, APIException;

    /**
     * Connect to the server, subscribing to the given topics.
     *
     * @param aTopicSet the initial TopicSet associated with this connection.
     * @return String userId
     *
     * @throws com.dortaria.diffusion.api.AuthorisationException user not authorised to connect
     * @throws com.dortaria.diffusion.api.topic.TopicInvalidException if the topic to subscribe is invalid
     * @throws com.dortaria.diffusion.api.APIException if connect fails
     *
     */
    public String connect(TopicSet aTopicSet) throws AuthorisationException, TopicInvalidException, APIException;

    /**
     * Connect to the server, subscribing to the given topic selectors.
     *
     * @param aTopicSelectors the topic selectors to send to the server.
     * @return String userId
     * @throws com.dortaria.diffusion.api.AuthorisationException user not authorised to connect
     * @throws com.dortaria.diffusion.api.topic.TopicInvalidException if the topic to subscribe is invalid
     * @throws com.dortaria.diffusion.api.APIException if connect fails
     */
    public String connect(String... aTopicSelectors) throws AuthorisationException, TopicInvalidException,
        APIException;

    /**
     * Sets a listener for server ping responses.
     *
     * @param aListener The new listener.
     *
     */
    public void setPingResponseListener(ServerPingResponseListener aListener);

    /**
     * Sets the listener to be notified when a message sent to the server is not acknowledged within the time
     * specified by setAckTimeout().
     *
     * @param aListener the ServerAckListener to set as the listener
     */
    public void setAckListener(ServerAckListener aListener);

    /**
     * Set the timeout in milliseconds for how long the client should wait for acknowledgement of a message from the
     * time it is sent.
     *
     * @param aTimeout the timeout in milliseconds
     */
    public void setAckTimeout(long aTimeout);

    /**
     * Get the acknowledgement timeout.
     *
     * @return the timeout in milliseconds for waiting for acknowledgement of a message.
     */
    public long getAckTimeout();

    /**
     * Subscribes to topics matching the specified TopicSet.
     *
     * @param aTopicSet the TopicSet specifying topics to subscribe to.
     * @throws com.dortaria.diffusion.api.topic.TopicInvalidException if the topic to subscribe is invalid.
     * @throws com.dortaria.diffusion.api.APIException if subscribe fails.
     */
    public void subscribe(TopicSet aTopicSet) throws TopicInvalidException, APIException;

    /**
     * subscribes to topics matching the specified topic selectors.
     *
     * @param aTopicSelectors the topic selectors.
     * @throws com.dortaria.diffusion.api.topic.TopicInvalidException if the topic to subscribe is invalid.
     * @throws com.dortaria.diffusion.api.APIException if subscribe fails.
     */
    public void subscribe(String... aTopicSelectors) throws TopicInvalidException, APIException;

    /**
     * unsubscribes from the topics in the TopicSet.
     *
     * @param aTopicSet the TopicSet specifying topics to unsubscribe.
     * @throws com.dortaria.diffusion.api.topic.TopicInvalidException if any of the topics are invalid.
     * @throws com.dortaria.diffusion.api.APIException if any other error occurs.
     */
    public void unsubscribe(TopicSet aTopicSet) throws TopicInvalidException, APIException;

    /**
     * unsubscribes from the specified topic selectors
     *
     * @param aTopicSelectors topic selectors to unsubscribe
     * @throws com.dortaria.diffusion.api.topic.TopicInvalidException if any of the topic selectors are invalid
     * @throws com.dortaria.diffusion.api.APIException if any other error occurs
     */
    public void unsubscribe(String... aTopicSelectors) throws TopicInvalidException, APIException;

    /**
     * Fetches the current state of topics.
     *
     * @param aTopic the topics to fetch
     * @param aParams additional parameters
     * @throws com.dortaria.diffusion.api.topic.TopicInvalidException if any of the topics are invalid
     * @throws com.dortaria.diffusion.api.APIException if any other error occurs
     */
    public void fetch(TopicSet aTopic, String... aParams) throws TopicInvalidException, APIException;

    /**
     * Fetches the current state of a topic.
     *
     * @param aTopic the topic to fetch
     * @param aParams additional parameters
     * @throws com.dortaria.diffusion.api.topic.TopicInvalidException if the topic is invalid
     * @throws com.dortaria.diffusion.api.APIException if any other error occurs
     */
    public void fetch(String aTopic, String... aParams) throws TopicInvalidException, APIException;

    /**
     * Create an empty delta message for the given topic.
     *
     * @param aDeltaSubTopic the topic
     * @return The delta message
     * @throws com.dortaria.diffusion.api.message.MessageException if error creating message.
     */
    public TopicMessage createDeltaMessage(String aDeltaSubTopic) throws MessageException;

    /**
     * Create an empty delta message for the given topic with the given capacity.
     *
     * @param aDeltaSubTopic the topic
     * @param aSubMessagePriority the message size hint
     * @return The delta message
     * @throws com.dortaria.diffusion.api.message.MessageException if error creating message.
     */
    public TopicMessage createDeltaMessage(String aDeltaSubTopic, int aSubMessagePriority) throws MessageException;

    /**
     * Create an empty load message for the given topic.
     *
     * @param aLoadSubTopic the topic
     * @return The load message
     * @throws com.dortaria.diffusion.api.message.MessageException if error creating message.
     */
    public TopicMessage createLoadMessage(String aLoadSubTopic) throws MessageException;

    /**
     * Create an empty load message for the given topic with the given capacity.
     *
     * @param aLoadSubTopic the topic
     * @param aSubMessagePriority the message size hint
     * @return The load message
     * @throws com.dortaria.diffusion.api.message.MessageException if error creating message.
     */
    public TopicMessage createLoadMessage(String aLoadSubTopic, int aSubMessagePriority) throws MessageException;

    /**
     * Send a message to the server.
     *
     * @param aMessage the message to send to the server.
     * @return true if the message was sent, false otherwise.
     * @throws com.dortaria.diffusion.api.APIException if the send fails.
     * @see TopicMessage
     */
    public boolean send(TopicMessage aMessage) throws APIException;

    /**
     * This method will send the credentials to the server for the existing session.
     *
     * @param aCredentials the credentials to use
     * @throws com.dortaria.diffusion.api.APIException if the send fails.
     *
     */
    public void sendCredentials(Credentials aCredentials) throws APIException;

    /**
     * Acknowledge a message received from the server that requires acknowledgement.
     *
     * @param aMessage the message to acknowledge
     * @return true if the acknowledgement was sent, false otherwise
     * @throws com.dortaria.diffusion.api.APIException if the send fails.
     */
    public boolean acknowledge(TopicMessage aMessage) throws APIException;

    /**
     * request a ping on the server.
     *
     * @throws com.dortaria.diffusion.api.APIException if the ping fails.
     */
    public void ping() throws APIException;

    /**
     * Close the server connection.
     *
     * @return true if the connection is closing, false if it is already closed.
     */
    public boolean close();

    /**
     * get the server protocol version
     *
     * @return the server protocol version
     */
    public int getServerProtocolVersion();

    /**
     * get the time of the last interaction with the server in millis since midnight, January 1, 1970 UTC.
     *
     * @return the last interaction time.
     */
    public long getLastInteraction();

    /**
     * create a service topic handler to process a service
     *
     * @param aRequestMessage TopicMessage request to use to interact with the server.
     * @param aServiceTopicListener ServiceTopicListener interface object.
     * @return ServiceTopicHandler for the service.
     * @throws com.dortaria.diffusion.api.APIException if the create fails.
     * @deprecated
     */
    @Deprecated
    public ServiceTopicHandler createServiceTopicHandler(TopicMessage aRequestMessage, ServiceTopicListener aServiceTopicListener)
        throws APIException;

    /**
     * create a paged topic handler that will manage paging
     *
     * @param aPagingRequestMessage TopicMessage request to use to interact with the server.
     * @param aPagedTopicListener PagedTopicListener interface object.
     * @return the paged topic handler
     * @throws com.dortaria.diffusion.api.APIException if create fails.
     */
    public PagedTopicHandler createPagedTopicHandler(TopicMessage aPagingRequestMessage, PagedTopicListener aPagedTopicListener)
        throws APIException;

    /**
     * create a topic notify topic handler that will manage the sending of topic notification requests and will process
     * the resultant messages from the server.
     *
     * @param aRequestMessage TopicMessage request to use to interact with the server.
     * @param aNotificationLevel indicates the 'level' of information that the user is after.
     * @param aTopicNotifyTopicListener TopicNotifyTopicListener interface object.
     * @return the topic notify topic handler
     * @throws com.dortaria.diffusion.api.APIException if create fails.
     * @deprecated
     */
    @Deprecated
    public TopicNotifyTopicHandler createTopicNotifyTopicHandler(TopicMessage aRequestMessage,
        TopicNotifyTopicHandler.NotificationLevel aNotificationLevel,
        TopicNotifyTopicListener aTopicNotifyTopicListener) throws APIException;

    /**
     * create a topic notify topic handler that will manage the sending of topic notification requests and will process
     * the resultant messages from the server.
     *
     * @param aRequestMessage TopicMessage request to use to interact with the server.
     * @param aTopicNotifyTopicListener TopicNotifyTopicListener interface object.
     * @return the topic notify topic handler
     * @throws com.dortaria.diffusion.api.APIException if create fails.
     */
    public TopicNotifyTopicHandler createTopicNotifyTopicHandler(TopicMessage aRequestMessage,
        TopicNotifyTopicListener aTopicNotifyTopicListener) throws APIException;

    /**
     * Set the listener for a server connection.
     *
     * @param aListener the listener
     */
    public void setListener(ServerConnectionListener aListener);

    /**
     * Add a TopicListener to the connection for the topics in the given TopicSet.
     *
     * @param aTopicListener the TopicListener to use
     * @param aSubTopic the topics to listen on
     * @throws com.dortaria.diffusion.api.APIException on error adding listener
     */
    public void addTopicListener(TopicListener aTopicListener, TopicSet aSubTopic) throws APIException;

    /**
     * Add a TopicListener to the connection for the given topics.
     *
     * @param aTopicListener the TopicListener to use
     * @param aSubTopics the topics to listen on
     * @throws com.dortaria.diffusion.api.APIException on error adding listener
     */
    public void addTopicListener(TopicListener aTopicListener, String... aSubTopics) throws APIException;

    /**
     * Remove a TopicListener from the connection.
     *
     * @param aTopicListenerPattern the TopicListener to remove
     * @return true if removed
     */
    public boolean removeTopicListener(TopicListener aTopicListenerPattern);

}
