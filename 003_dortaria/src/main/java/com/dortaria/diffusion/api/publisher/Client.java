package com.dortaria.diffusion.api.publisher;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.config.ConnectionValidationPolicyConfig;
import com.dortaria.diffusion.api.config.SubscriptionValidationPolicyConfig;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.MessageFilter;
import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.Subscription;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicClient;
import com.dortaria.diffusion.api.topic.TopicInvalidException;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.api.whois.GeoIPData;
import com.dortaria.diffusion.api.whois.WhoIsDetails;

import java.util.List;

/**
 * A Client connected to a Publisher
 *
 */
public interface Client extends TopicClient {

    /**
     * Gets the time when the session started (ie when the connection was started).
     *
     * @return time in milliseconds since January 1, 1970 00:00:00.000 GMT.
     *
     */
    long getStartTimeMillis();

    /**
     * Gets the time for which the session has been open.
     *
     * @return time in ms for which the session has currently been open.
     */
    long getUptimeMillis();

    /**
     * Gets the length of time for which the Session has been open in
     * a human-readable form.
     *
     * @return String formatted as 00:00 etc indicating active client.
     */
    String getUptime();

    /**
     * Gets the number of messages sent on this session that have been
     * received by the client.
     *
     * @return the number of messages sent to the client.
     */
    int getNumberOfMessagesSent();

    /**
     * Gets the time when the last message was sent.
     *
     * @return time in milliseconds since January 1, 1970 00:00:00.000 GMT.
     */
    long getLastMessageSentTimeMillis();

    /**
     * Gets the number of messages sent on this session that have been
     * received by the server.
     *
     * @return the number of messages received from the client.
     */
    int getNumberOfMessagesReceived();

    /**
     * Gets the time when the last message was received.
     *
     * @return time in milliseconds since January 1, 1970 00:00:00.000 GMT.
     */
    long getLastMessageReceivedTimeMillis();

    /**
     * Gets the remote address of the client, if the connection is currently
     * active. This could be an IP address or a host name.
     *
     * @return the remote address of the client, or null if the connection is inactive
     */
    String getRemoteAddress();

    /**
     * Returns the WhoIs details for the client, if available. If WhoIs data
     * for this client is not available, null is returned.
     *
     * @return WhoIs data for the client.
     *
     */
    WhoIsDetails getWhoIsDetails();

    /**
     * Returns the GeoIP details for the client, if available. If GeoIP data
     * for this client is not available or this server is not licensed for
     * GeoIP null is returned.
     *
     * @return GeoIP data for the client.
     *
     */
    GeoIPData getGeoIPData();

    /**
     * Returns true iff the DNS for the client's hostname has been resolved.
     * If client hostname resolution is not enabled for this server this
     * method will return true.
     *
     * @return true iff the DNS for the client's hostname has been resolved.
     *
     */
    boolean isResolved();

    /**
     * Returns the CloseReason if this client has been closed, otherwise returns
     * null.
     *
     * @return CloseReason or null
     *
     */
    ClientCloseReason getCloseReason();

    /**
     * Gets the Subscription, for the given Topic, held by the Client
     *
     * @param topic a Topic
     * @return a Subscription, or null if there is none for the specified topic.
     */
    Subscription getSubscription(Topic topic);

    /**
     * Gets the current size of the message queue for the Client.
     *
     * @return an integer
     */
    int getCurrentQueueSize();

    /**
     * Gets the largest message queue size recorded for the Client
     *
     * @return an integer
     */
    int getLargestQueueSize();

    /**
     * Sets the maximum size that the message queue for this Client can grow
     * <p>
     * If size is less then or equal to zero, then the queue size is unlimited.
     *
     * @param size an integer
     */
    void setMaximumQueueSize(int size);

    /**
     * Gets the current maximum size that the message queue for this Client can grow
     * <p>
     * If size is less then or equal to zero, then the queue size is unlimited.
     *
     * @return an integer
     */
    int getMaximumQueueSize();

    /**
     * Allow (or disallow) messages sent to this client to be conflated (effectively just
     * conflated at publication time).
     * <p>
     * Messages are conflated whilst the client message queue size is beneath the queue threshold
     * (@see #set/getLowerNotificationThreshold). Conflation is only enabled if the upper
     * queue threshold is greater than the lower queue threshold.
     *
     * @param enable a boolean
     */
    void setConflation(boolean enable);

    /**
     * Returns true if conflation of messages sent to this client is enabled.
     *
     * @return a boolean
     */
    boolean isConflating();

    /**
     * Returns the number of messages that were discarded through conflation.
     *
     * @param reset a boolean
     * @return number of messages discarded
     */
    long getConflationCount(boolean reset);

    /**
     * Returns the lower Queue Notification Threshold.
     *
     * @return an integer
     * @see #setQueueNotificationThresholds
     */
    int getLowerQueueNotificationThreshold();

    /**
     * Returns the upper Queue Notification Threshold.
     *
     * @return an integer
     * @see #setQueueNotificationThresholds
     */
    int getUpperQueueNotificationThreshold();

    /**
     * Sets the lower and upper notification thresholds for any ClientQueueSizeListener.
     * The lower threshold must be greater than or equal to zero.
     * If the lower threshold is greater than the upper threshold, the upper is set to
     * the lower threshold.
     *
     * @param lowerQueueNotificationThreshold an integer
     * @param upperQueueNotificationThreshold an integer
     * @throws MessageException if the parameters are invalid
     * @see #getLowerQueueNotificationThreshold
     * @see #getUpperQueueNotificationThreshold()
     */
    void setQueueNotificationThresholds(int lowerQueueNotificationThreshold,
                                               int upperQueueNotificationThreshold) throws MessageException;

    /**
     * Throttles the outbound queue for this connection using the specified
     * ClientThrottlerType and Configurable argument.
     *
     *  - ClientThrottlerType.MESSAGE_RATE_LIMITER: Create a MessageRateLimiter throttler
     *  with message rate limit parameter.
     *
     * @param type ClientThrottlerType
     * @param config an Integer limit value
     * @return a ClientThrottler
     */
    ClientThrottler throttle(ClientThrottlerType type, int config);

    /**
     * Returns the ClientThrottler for this connection.  If there is
     * no current throttler, then null is returned.
     *
     * @return a ClientThrottler or null
     */
    ClientThrottler getThrottler();

    /**
     * Return true if a ClientThrottler is enabled for this connection.
     *
     * @return a boolean
     */
    boolean isThrottled();

    /**
     * Removes a previously set ClientThrottler from this connection, if there is one.
     *
     * @return true if there was a previously set ClientThrottler
     */
    boolean removeThrottler();

    /**
     * Sets the valid credentials for this Client
     *
     * @param credentials a Credentials object
     */
    void setCredentials(Credentials credentials);

    /**
     * Gets the currently valid credentials for this client.  If no credentials have been
     * set, then this returns the empty credentials singleton.
     *
     * @return Credentials
     */
    @Override
    Credentials getCredentials();

    /**
     * Causes the Client to be eventually aborted.
     *
     * @return true if the client was not already aborted.
     */
    boolean abort();

    /**
     * Sends a message to the client via the api.  Note
     * that this will not affect any topic hierarchies with which
     * the client is subscribed.
     *
     * @param message a TopicMessage
     * @param priority sending priority
     * @return true if the send occurred. Clients who are not subscribed to the topic for the message,
     * or who are subject to filtering or conflation may not receive a message even though this return
     * value is true.
     * @throws APIException if the message could not be sent for any other reason.
     */
    boolean send(TopicMessage message, MessagePriority priority) throws APIException;

    /**
     * Sends a fetch reply message with custom headers and body to the client via the api.  Note
     * that this will not affect any topic hierarchies with which
     * the client is subscribed.
     *
     * @param message a TopicMessage
     * @param priority sending priority
     * @param headerPaths list of header paths to include
     * @return true if the send occurred. Clients who are not subscribed to the topic for the message,
     * or who are subject to filtering or conflation may not receive a message even though this return
     * value is true.
     * @throws APIException if the message could not be sent for any other reason.
     */
    boolean sendFetchReply(TopicMessage message, MessagePriority priority, List<String> headerPaths) throws APIException;

    /**
     * Gets the local port number that this client connected to.
     *
     * @return Local port number.
     */
    int getLocalPortNumber();

    /**
     * Gets the name of the Connector used to accept this client connection.
     *
     * @return the name of the Connector.
     */
    String getConnectorName();

    /**
     * Adds a MessageFilter to the queue of outbound messages for this client. If another MessageFilter with the
     * same name already exists on the queue, then this call will replace that MessageFilter
     *
     * @param name a String filter name
     * @param messageFilter a MessageFilter
     */
    void addQueueMessageFilter(String name, MessageFilter messageFilter) throws TopicInvalidException;

    /**
     * Removes the MessageFilter, if present, from the queue of outbound messages for this client
     * @param messageFilter a MessageFilter
     * @return true if the MessageFilter was removed
     */
    boolean removeQueueMessageFilter(MessageFilter messageFilter);

    /**
     * Performs a Topic fetch to get all topics matching the given TopicSet.
     * <p>
     * The returned list of Topics will be empty, if there are no matching topics.
     *
     * @param topicSet a TopicSet
     * @param filters Filters to apply, included Values, RecordV1 conversion or JSON to binary Patch
     * @return the Topics
     * @throws com.dortaria.diffusion.api.APIException
     */
    List<Topic> fetch(TopicSet topicSet, List<String> filters) throws APIException;

    /**
     * Determines whether a Client can subscribe to a Topic using a given SubscriptionValidationPolicyConfig.
     *
     * @param subscriptionValidationConfig a SubscriptionValidationPolicyConfig object
     * @param topic a Topic
     * @return true if the Client can subscribe
     */
    boolean canSubscribe(SubscriptionValidationPolicyConfig subscriptionValidationConfig, Topic topic);

    /**
     * Determines whether a Client can connect using a given ConnectionValidationConfig.
     *
     * @param connectionValidationConfig a ConnectionValidationConfig object
     * @return true if the Client can connect
     */
    boolean canConnect(ConnectionValidationPolicyConfig connectionValidationConfig);

    /**
     * Gets the connection validation policies that apply to this client.
     *
     * @return a list of ConnectionValidationPolicyConfig
     */
    List<ConnectionValidationPolicyConfig> getConnectionValidationPolicies();

    /**
     * Enable the statistics collection for the client.
     */
    void startStatistics();

    /**
     * Disable the statistics collection for the client.
     */
    void stopStatistics();

    /**
     * Determine if the statistic collection for the client is enabled.
     *
     * @return Boolean true if the statistics collection is enabled, false otherwise.
     */
    boolean isStatisticsEnabled();
}
