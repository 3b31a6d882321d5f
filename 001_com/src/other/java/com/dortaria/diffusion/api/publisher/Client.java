package com.dortaria.diffusion.api.publisher;

import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.topic.Subscription;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicClient;
import com.dortaria.diffusion.api.whois.WhoIsDetails;

/**
 * Client interface allowing the getting and setting of client properties.
 *
 */
public interface Client extends TopicClient {
    /**
     * @return the start time in milliseconds.
     */
    long getStartTimeMillis();

    /**
     * @return the uptime in milliseconds
     */
    long getUptimeMillis();

    /**
     * @return the uptime as a pre-formatted string.
     */
    String getUptime();

    /**
     * @return the number of messages sent to the client since the session was
     *         created.
     */
    int getNumberOfMessagesSent();

    /**
     * @return the time that the last message was sent to the client, in
     *         milliseconds
     */
    long getLastMessageSentTimeMillis();

    /**
     * @return the number of messages received from the client since the
     *         session was created.
     */
    int getNumberOfMessagesReceived();

    /**
     * @return the time that the last message was received from the client, in
     *         milliseconds.
     */
    long getLastMessageReceivedTimeMillis();

    /**
     * @return the remote address for the client session
     */
    String getRemoteAddress();

    /**
     * Returns the WHOIS information of the client host, or null if WHOIS
     * information could not be retrieved.
     *
     * @return WHOIS information for the client host
     */
    WhoIsDetails getWhoIsDetails();

    /**
     * Returns true if the host name of the client has been resolved.
     *
     * @return the host resolution status.
     */
    boolean isResolved();

    /**
     * Reason the client connection was closed.
     *
     * @return the reason the client connection was closed
     */
    ClientCloseReason getCloseReason();

    /**
     * @param topic
     *            any topic.
     * @return the subscription state of this client for the specified topic or
     *         null if there is none
     */
    Subscription getSubscription(Topic topic);

    /**
     * The current message queue size is the number of messages queued for the
     * client but not yet sent.
     *
     * @return the current size of the outbound message queue for the client.
     */
    int getCurrentQueueSize();

    /**
     * The largest queue size is the highest size the queue has been.
     *
     * @return the largest size of the client outbound queue
     */
    int getLargestQueueSize();

    /**
     * The maximum queue size that this client can have.
     *
     * @return the maximum size of the client outbound queue
     */
    int getMaximumQueueSize();

    /**
     * @param conflating true if conflation is to be enabled
     */
    void setConflation(boolean conflating);

    /**
     * The conflation status.
     *
     * @return true if the client is conflating
     */
    boolean isConflating();

    /**
     * Returns the number of conflated messages.
     *
     * @param reset
     *            if the conflation count is to be reset
     * @return the current value of the conflation count
     */
    long getConflationCount(boolean reset);

    /**
     * @return the lower queue notification threshold
     */
    int getLowerQueueNotificationThreshold();

    /**
     * @return the upper queue notification threshold
     */
    int getUpperQueueNotificationThreshold();

    /**
     * Set the queue notification thresholds for this client.
     *
     * @param lower
     *            the lower threshold
     * @param upper
     *            the upper threshold
     * @throws MessageException
     *             if the configuration is invalid
     */
    void setQueueNotificationThresholds(int lower, int upper)
            throws MessageException;

    /**
     * Add a throttler to limit the rate at which messages are delivered to the
     * client connection.
     *
     * @param type
     *            the type of throttler to add
     * @param threshold
     *            the number of messages per second if type is
     *            MESSAGES_PER_SECOND, the number of bytes per second if
     *            BYTES_PER_SECOND or the minimum number of milliseconds
     *            between messages if MESSAGE_INTERVAL
     *
     * @return the added client throttler or null if one was not created
     */
    ClientThrottler throttle(ClientThrottlerType type, int threshold);

    /**
     * Returns the throttler for this client.
     *
     * @return the ClientThrottler instance associated with this client.
     */
    ClientThrottler getThrottler();

    /**
     * @return true if the client has been throttled and false otherwise
     */
    boolean isThrottled();

    /**
     * Removes a throttler from the client.
     *
     * @return true if a throttler was removed
     */
    boolean removeThrottler();

    /**
     * Get the credentials used to authenticate the client.
     *
     * @return the credentials
     */
    @Override
    Credentials getCredentials();

    /**
     * Immediately abort the client connection.
     *
     * @return true if the connection was aborted
     */
    boolean abort();
}
