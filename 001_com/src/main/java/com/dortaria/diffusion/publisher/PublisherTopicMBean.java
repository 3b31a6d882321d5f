package com.dortaria.diffusion.publisher;

/**
 * Management interface for a Publisher Topic.
 *
 */
public interface PublisherTopicMBean {

    /**
     * Gets the name of the publisher that registered this topic.
     *
     * @return The publisher name.
     */
    String getPublisherName();

    /**
     * Reference of the topic.
     *
     * @return String
     */
    String getReference();

    /**
     * The current number of subscribers of this topic.
     *
     * @return Current number of subscribers.
     */
    int getCurrentNumberOfSubscribers();

    /**
     * The total number of subscribers to this topic.
     *
     * @return Total number of subscribers.
     */
    long getTotalNumberOfSubscribers();

    /**
     * The number of messages sent to subscribers.
     *
     * @return number of messages sent.
     */
    long getOutboundNumberOfMessages();

    /**
     * The maximum message size send to subscribers.
     *
     * @return maximum message size in bytes.
     */
    long getOutboundMaximumMessageSize();

    /**
     * The minimum message size sent to subscribers.
     *
     * @return minimum message size in bytes.
     */
    long getOutboundMinimumMessageSize();

    /**
     * The average message size sent to subscribers.
     *
     * @return average message size in bytes.
     */
    long getOutboundAverageMessageSize();

    /**
     * The uptime of this topic.
     *
     * @return uptime
     */
    String getUptime();
}
