package com.dortaria.diffusion.api.remote;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.ClientDetails;
import com.dortaria.diffusion.api.connection.ServerDetails;
import com.dortaria.diffusion.api.data.metadata.MNode;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.remote.topics.TopicSpecification;

import java.util.List;

//----------------------------------------------------------------------------

/**
 * RemoteService objects provide an internal representation of, and access to, a
 * RemoteServiceConnection.
 */
public interface RemoteService
{
    //----------------------------------------------------------------------------

    /**
     * Returns the relay server to which the remote service is currently (or was
     * most recently) connected.
     *
     * @return The server that is, or was, hosting the service.
     *
     */
    ServerDetails getServerDetails();

    /**
     * Sets the control topic. This is used to alter the topic used for the
     * default control channel for the remote service. The control channel is
     * used for delivering notification events to the remote service. By
     * default, the control channel is a one-to-many topic that the updater does
     * not subscribe to.
     *
     * @param topicName The name of the topic that will be used for receiving
     * notifications from the relay.
     *
     * @throws APIException Thrown in case of error.
     *
     */
    void setControlTopicName( String topicName ) throws APIException;

    /**
     * Returns the name of the topic used for the control channel. If it has not been explicitly
     * set via "setControlTopicName", then this call will return the default topic name.
     * @return The name of the control topic.
     *
     */
    String getControlTopicName();

    /**
     * Sets the domain topic. This is a scoping topic used to identify the service type
     * clients use to communicate with this service implementation. In general,
     * this parameter need not be changed unless you have two service implementations
     * of the same service running on the same Diffusion server.
     * @param topicName The name of the domain topic.
     * @throws APIException Thrown in case of error.
     *
     */
    void setDomainTopicName( String topicName ) throws APIException;

    /**
     * Returns the name of the topic used for the domain. If it has not been explicitly
     * set via "setDomainTopicName", then this call will return the default topic name.
     * @return The name of the domain topic.
     *
     */
    String getDomainTopicName();

    /**
     * Returns the listener registered for remote service calls (this is the object that
     * will be notified of remote service events). This is the listener specified when
     * the service was originally created.
     * @return The listener registered for this remote service.
     *
     */
    RemoteServiceListener getListener();

    /**
     * Returns the state of the remote service object. This may not represent the current
     * state (if the remote service is connecting asynchronously).
     * @return The state of the remote service object.
     *
     */
    RemoteServiceState getState();

    /**
     * Returns an interface that can be used to alter the behaviour of the remote
     * service. This may also be used to query the behaviour of the remote
     * service. Any customization of the remote service must be performed before
     * registering.
     * @return The set of parameters that define the behaviour of this remote service.
     *
     */
    RemoteServiceOptions getOptions();

    /**
     * Returns a ClientDetails object for the specified clientId. This may not
     * be the definitive representation of the client, although it should be up
     * to date (accurate to within a few seconds). If the clientId doesn't
     * represent a client currently connected to this remote updater, then this
     * method will return null.
     * @param sessionId Identifies the client to return details of.
     * @return The ClientDetails object for the specified client id.
     *
     */
    ClientDetails getClientDetails( String sessionId );

    /**
     * Returns a list of ClientDetails objects representing the currently
     * connected clients. These may not be the definitive representation of the
     * client, although they should be up to date (accurate to within a few
     * seconds).
     * @return The set of clients currently associated with this remote service.
     *
     */
    List<ClientDetails> getClients();


    /**
     * Registers the remote service with the relay.
     * @throws APIException Thrown in case of error.
     *
     */
    void register() throws APIException;

    /**
     * Determines whether the underlying (client) connection has been established. If the
     * service has been configured to connect asynchronously, then this may return false
     * for a period of time after the constructor has been called. If this returns false,
     * then all subsequent calls will fail (the exception will pass throough to the underlying
     * connection).
     * @return True, if the connection to the relay has been established. False if the
     *  connection has not yet been established, or is no longer active.
     *
     */
    boolean isConnected();

    /**
     * Indicates whether or not the remote service is registered with the Diffusion relay. If
     * this returns false, then you should not attempt to use the remote service
     * (invoking its methods will cause exceptions).
     * If true, then the connection has been established. You should, however, check that the
     * service is registered with the relay prior to attempting to use the remote service.
     *
     * @return true, if the remote service is registered and ready to be used.
     */
    boolean isRegistered();

    /**
     * Adds the specified topic to the remote service. This registers the topic
     * with the relay, so that clients can subscribe to it. Calling this method
     * just ensures the topic is known, the topic is not actually routed, and
     * the remote service will not receive (1) subscribe events for this topic
     * unless the service specifically requests them (or the remote service has
     * been set up with route returns), (2) messages from clients requesting a
     * snapshot.
     * Having called this method you may need to ensure calls are made to
     * "RemoteServiceListener.clientSubscribe" so that the client subscribes to
     * the topic.
     * @param topicName The name of the topic to add.
     * @param spec Specification for the newly added topic.
     *
     */
    void addTopic( String topicName, TopicSpecification spec ) throws APIException;

    /**
     * Adds a metadata record or field to the relay.
     * @param name The name of the metadata object.
     * @param metadata The metadata object.
     */
    void sendMetadata(String name, MNode metadata) throws APIException;

    /**
     * Removes the specified topic from the remote service. This unregisters the
     * topic from the relay. Calling this method is generally safe even if
     * clients are currently subscribed to the topic (although that is
     * inefficient, and you may wish to examine the behaviour of the relay
     * implementation in such a circumstance).
     * @param topicName The name of the topic to remove.
     *
     */
    void removeTopic( String topicName ) throws APIException;


    /**
     * Constructs a message capable of holding the appropriate data for the specified topic. No
     * action is performed with this message; it is up to the caller to send it to the client as
     * necessary.
     * @param sessionId The client id for which the message is intended.
     * @param priority The status of the messages. If not zero, then the message will be treated
     * as a priority message (queued separately from normal messages), thereby taking precedence
     * over all non-priority messages.
     * @return A message that can be used to send data to the client.
     */
    TopicMessage createLoadMessage(String sessionId, int priority) throws APIException;

    /**
     * Constructs a message capable of holding delta data for the specified topic. No
     * action is performed with this message; it is up to the caller to send it to the client as
     * necessary.
     * @param sessionId The client id for which the message is intended.
     * @param priority The status of the messages. If not zero, then the message will be treated
     * as a priority message (queued separately from normal messages), thereby taking precedence
     * over all non-priority messages.
     * @return A message that can be used to send data to the client.
     */
    TopicMessage createDeltaMessage(String sessionId, int priority) throws APIException;

    /**
     * Publishes an update to the specified topic. Remember, it is the responsibility of the caller
     * to ensure that the information passed to clients is properly formed - no checking is made at
     * the diffusion relay level - the client will only be able to handle the data if it has
     * received an appropriate topic message (containing topic metadata and data type information,
     * possibly some topic metadata), and has been configured with an appropriate topic handler. In
     * particular you should note that clients will not receive data until they have subscribed to
     * the topic, and that clients will not receive (or be able to remap, if necessary) delta data
     * until they have received an initial value for the topic.
     * If the topic type is RECORD, then a single message may contain a simple event or field
     * update. The diffusion relay can be configured to filter field deltas (this is performed on
     * a per-topic basis). Events and updates may be bulked in some cases.
     * @param message The message to publish.
     * @throws APIException Thrown in case of error.
     *
     */
    void publish(TopicMessage message) throws APIException;

    /**
     * Sends message data to the specified client, or set of clients. These messages are treated
     * in the same way as publish updates is so much as clients will only receive them if they
     * subscribe to the topic in question.
     * @param sessionId The identifier of the session (client) to send the message to.
     * @param message The message to send to the (set of) client(s).
     * @throws APIException Thrown in case of error.
     *
     */
    void sendToClient(String sessionId, TopicMessage message) throws APIException;

    /**
     * Sends a message to the current publisher (this may not be the publisher that
     * originally subscribed to the topic). The message will be sent in a synchronous
     * fashion so that the data is available for a response.
     * @param message The message to send to the publisher.
     * @throws APIException
     *
     */
    void sendToPublisher(TopicMessage message) throws APIException;

    /**
     * Sends a fetch reply to a client that has previously made a request to fetch the content of a
     * routing topic.
     * @param sessionId The identifier of the client to which the response is to be sent.
     * @param topicName The name of the topic for which the response is being sent.
     * @param childNodes The list of known child nodes, that the client has not yet been notifed about
     * (new nodes will be automatically sent) that should be included in the fetch reply.
     * @throws APIException Thrown in case of error.
     *
     */
    void sendFetchReply(String sessionId, String topicName, List<String> childNodes) throws APIException;

    /**
     * Sends a fetch reply to a client that has previously made a request to fetch the content of a
     * routing set topic. This method may also be used in response to a event set fetch request for a
     * topic that is managed by this remote service.
     * @param requestId The request identifier assigned to the fetch request by the client
     * @param info The message containing the fetch reply
     * @param childNodes The fetch request response
     * @throws APIException Thrown in case of error.
     *
     */
    void sendFetchReply(String requestId, TopicMessage info, List<String> childNodes) throws APIException;

    /**
     * Subscribes the specified client to topics that match the given topic selector
     * expression. If the topic matches more than one topic, each will be subscribed
     * to. Any topic that has not been previously added with the addTopic call will
     * be
     * added.
     * @param sessionId The client to subscribe.
     * @param topicSelector The selector identifying the topic to subscribe to.
     *
     */
    void subscribeClient(String sessionId, String topicSelector) throws APIException;

    /**
     * Subscribes the specified client to the specified topic, using the provided
     * topic specification. Subscribing to a topic will add it if it has not
     * previously been added with the addTopic call.
     * @param sessionId The client to subscribe.
     * @param topicSelector
     * @param topicName The name of the topic to subscribe to.
     *
     */
    void subscribeClient(String sessionId, String topicSelector, String topicName) throws APIException;

    /**
     * Subscribes the specified set of clients to the specified topic.
     * @param topicSelector The selector identifying the topic that clients are being subscribed to.
     * @param authorise If true, then the subscription request should be passed to the relay remote
     * service for authorisation or custom processing.
     *
     */
    void subscribeClients(String topicSelector, boolean authorise) throws APIException;

    /**
     * Unsubscribes a single client from the specified topic.
     * @param sessionId
     * @param topicSelector
     *
     */
    void unsubscribeClient(String sessionId, String topicSelector) throws APIException;

    /**
     * Forcibly disconnects a client from the relay.
     * @param sessionId The client to disconnect.
     * @param reason The reason for the disconnect (this may be passed to the client).
     *
     */
    void closeClient(String sessionId, String reason) throws APIException;

    /**
     * Unregisters the remote service and closes the session with the relay.
     * @throws APIException Thrown in case of error.
     *
     */
    void unregister() throws APIException;

    /**
     * Specifies a length of time after which the remote service can be
     * considered not to have registered. Certain relay events may result in
     * registration timeout being temporarily disabled, and this setting should
     * be considered to be no more than a guideline. You can expect it to work
     * well under most circumstances, but there are no guarantees.
     * @param millis The number of milliseconds in which the client must
     *  complete the registration process, or less than or equal to zero in
     * which case no timeout will apply.
     * @throws APIException Thrown in the case of an invalid argument.
     *
     */
    public void setRegistrationTimeout(long millis) throws APIException;

    /**
     * Returns the remote service's configured registration timeout in
     * milliseconds. This is a purely advisory value; registration timeout will
     * be disabled under certain conditions, and "isRegistered" should be
     * considered to be the only definitive (ish) indication of whether the
     * remote service is registered with the server.
     * @return The registration timeout.
     *
     */
    public long getRegistrationTimeout();

    /**
     * Sets the size of the message queue for the connection with the relay.
     */
    void setMessageQueueSize(int size);

    /**
     * Gets the size of the message queue for the connection with the relay.
     */
    int getMessageQueueSize();
}
