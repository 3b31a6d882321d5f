package com.dortaria.diffusion.api.publisher;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.config.ConnectionValidationPolicyConfig;
import com.dortaria.diffusion.api.config.SubscriptionValidationPolicyConfig;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.MessageFilter;
import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.statistics.ClientStatistics;
import com.dortaria.diffusion.api.topic.Subscription;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicClient;
import com.dortaria.diffusion.api.topic.TopicInvalidException;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.api.whois.GeoIPData;
import com.dortaria.diffusion.api.whois.WhoIsDetails;

import java.util.List;

/**
 * <p>Represents a client connected to the server.</p>
 * <p>A client may not be immediately resolved (see {@link #isResolved()}) when
 * first initialised.</p>
 */
public interface Client extends TopicClient {

    /**
     * @return the time when this client connected to the server.
     */
    public long getStartTimeMillis();

    /**
     * @return the length of time of the client connection (in milliseconds)
     */
    public long getUptimeMillis();

    /**
     * @return the "uptime" of the client connection represented as a string.
     */
    public String getUptime();

    /**
     * @return the number of messages sent to the client.
     * @see    #getLastMessageSentTimeMillis()
     */
    @Deprecated
    public int getNumberOfMessagesSent();

    /**
     * @return the time that the last message was sent to the client.
     * @see    #getNumberOfMessagesSent()
     */
    public long getLastMessageSentTimeMillis();

    /**
     * @return the number of messages received from the client.
     * @see    #getLastMessageReceivedTimeMillis()
     */
    @Deprecated
    public int getNumberOfMessagesReceived();

    /**
     * @return the time that the last message was received from the client.
     */
    public long getLastMessageReceivedTimeMillis();

    /**
     * @return the statistics associated with this {@code Client} object.
     */
    public ClientStatistics getStatistics();

    /**
     * @return the textual representation of the remote address.
     */
    public String getRemoteAddress();

    /**
     * @return the WhoIs details for the client.
     */
    public WhoIsDetails getWhoIsDetails();

    /**
     * @return the geo IP details for the address associated with this
     * client, or {@code null} if none are available.
     */
    public GeoIPData getGeoIPData();

    /**
     * @return {@code true} if the client has been resolved.
     */
    public boolean isResolved();

    /**
     * @return the reason indicating why this client was closed.
     */
    public ClientCloseReason getCloseReason();

    /**
     * @param topic the topic to check for a subscription.
     * @return a subscription object for the given topic this client is
     *         subscribed to (null if not currently subscribed)
     */
    public Subscription getSubscription(Topic topic);

    /**
     * @return the number of messages that are currently queued to be sent
     *         to this client.
     */
    public int getCurrentQueueSize();

    /**
     * @return the largest number of messages that were queued to be sent
     *         to this client.
     */
    public int getLargestQueueSize();

    /**
     * Set the maximum number of messages that may be queued for this client.
     *
     * @param maximum the number of messages that may be queued.
     */
    public void setMaximumQueueSize(int maximum);

    /**
     * @return the maximum number of messages that may be queued for this
     * client.
     */
    public int getMaximumQueueSize();

    /**
     * Sets the conflation mode for the client.
     * @param conflate {@code true} to enable conflation.
     */
    public void setConflation(boolean conflate);

    /**
     * @return {@code true} if the client is conflated.
     */
    public boolean isConflating();

    /**
     * @return the number of messages that have been conflated for the client.
     * @param includeDescendants whether further counts are taken into account.
     */
    public long getConflationCount(boolean includeDescendants);

    /**
     * @return the current client lower queue notification threshold.
     */
    public int getLowerQueueNotificationThreshold();

    /**
     * @return the current client upper queue notification threshold.
     */
    public int getUpperQueueNotificationThreshold();

    /**
     * Sets the client upper and lower queue notification thresholds.
     * @param lowerThreshold the threshold when the queue size is decreasing
     *            that the notifier should be called
     * @param upperThreshold the threshold when the queue size is increasing
     *            that the notifier should be called.
     * @throws MessageException if the thresholds are invalid
     */
    public void setQueueNotificationThresholds(int lowerThreshold, int upperThreshold) throws MessageException;

    /**
     * Install a client throttler.
     * @param type the type of throttler to install.
     * @param rateLimit the limit, interpreted according to the type of
     *   throttler installed.
     * @return the current ClientThrottler relating to this client.
     * @see ClientThrottler
     */
    public ClientThrottler throttle(ClientThrottlerType type, int rateLimit);

    /**
     * @return the installed throttler object or null if no throttler installed.
     * @see #throttle(ClientThrottlerType, int)
     * @see #removeThrottler()
     */
    public ClientThrottler getThrottler();

    /**
     * @return {@code true} if this client is throttled.
     * @see #throttle(ClientThrottlerType, int)
     */
    public boolean isThrottled();

    /**
     * Removes any previously installed throttler.
     * @return {@code true} if a throttler was removed or {@code false} if none
     *      was installed.
     * @see #throttle
     */
    public boolean removeThrottler();

    /**
     * Change the credentials on the client.
     * @param credentials the credentials to use.
     */
    public void setCredentials(Credentials credentials);

    /**
     * @return the credentials of the client.
     */
    @Override
    public Credentials getCredentials();

    /**
     * Aborts this client.
     * @return whether the client was aborted.
     */
    public boolean abort();

    /**
     * Send the given message to this client.
     *
     * @param message the message
     * @param mode    the priority to use for the message
     *
     * @return whether the message was queued
     *
     * @throws APIException if the message could not be sent.
     * @see TopicMessage
     * @see #sendFetchReply
     */
    public boolean send(TopicMessage message, MessagePriority mode) throws APIException;

    /**
     * Send a fetch reply message to the client.
     *
     * @param message the fetch reply message.
     * @param mode the priority to use for the message.
     * @param keys the keys used in the fetch reply.
     *
     * @return whether the message was sent.
     *
     * @throws APIException if the message could not be sent.
     * @see #send(com.dortaria.diffusion.api.message.TopicMessage, MessagePriority)
     */
    public boolean sendFetchReply(TopicMessage message, MessagePriority mode, List<String> keys) throws APIException;

    /**
     * @return the local port number the client is using to communicate from.
     */
    public int getLocalPortNumber();

    /**
     * @return the connector name being used to communicate with the client.
     */
    public String getConnectorName();

    /**
     * Attach a message filter that will be used to control the messages
     * queued for the client.
     *
     * @param selector the topic selector the filter applies to
     * @param filter   the callback object that may assess whether to accept
     *                 the message
     *
     * @throws TopicInvalidException if the selector is invalid
     */
    public void addQueueMessageFilter(String selector, MessageFilter filter) throws TopicInvalidException;

    /**
     * Remove a message filter.
     *
     * @param filter the filter object to remove
     *
     * @return {@code false} if the filter object was not found
     *
     * @see #addQueueMessageFilter
     */
    public boolean removeQueueMessageFilter(MessageFilter filter);

    /**
     * Fetches the specified <code>topics</code> on behalf of this client.
     *
     * @param topics   the topics to be fetched.
     * @param keys     the keys to use for the fetch.
     *
     * @return a list of topics that have been fetched.
     *
     * @throws APIException if the fetch could not be performed.
     */
    public List<Topic> fetch(TopicSet topics, List<String> keys) throws APIException;

    /**
     * Determine if the client can subscribe to a topic.
     * @param config the subscription validation policy config
     * @param topic the topic to test whether a subscription is allowed
     * @return whether the client is allowed to subscribe to the topic.
     */
    boolean canSubscribe(SubscriptionValidationPolicyConfig config, Topic topic);

    /**
     * Determine if the client can connect given the connection validation policy.
     * @param config the connection validation policy config
     * @return whether the client is allowed to connect according to the policy.
     */
    boolean canConnect(ConnectionValidationPolicyConfig config);

    /**
     * @return the connection validation policies for the client.
     */
    List<ConnectionValidationPolicyConfig> getConnectionValidationPolicies();

    /**
     * Start gathering statistics for this client.
     * @see #stopStatistics()
     */
    void startStatistics();

    /**
     * Stop gathering statistics for this client.
     * @see #startStatistics()
     */
    void stopStatistics();

    /**
     * Check whether the gathering of statistics for this client is enabled.
     * @return {@code true} if the gathering of statistics for this client is
     * enabled, or {@code false} otherwise.
     */
    boolean isStatisticsEnabled();
}
