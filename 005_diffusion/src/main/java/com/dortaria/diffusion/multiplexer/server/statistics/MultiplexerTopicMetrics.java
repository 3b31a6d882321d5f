package com.dortaria.diffusion.multiplexer.server.statistics;

import com.dortaria.diffusion.multiplexer.server.subscription.MultiplexerTopic;

/**
 * Policy for tracking metrics for a single topic.
 */
public interface MultiplexerTopicMetrics {

    /**
     * Increment the {@link TopicMetrics#getSubscriptions()},
     * {@link TopicMetrics#getSubscribers()},
     * for the first subscription from a client.
     *
     * @param clientId the client id
     */
    void addSubscription(int clientId);

    /**
     * Increment the {@link TopicMetrics#getSubscriptions()} and
     * {@link TopicMetrics#getSubscribers()} for the list of subscriptions.
     *
     * @param subscriptionList the subscription list
     */
    void addSubscriptions(MultiplexerTopic subscriptionList);

    /**
     * Metric updates relating to subscription changes.
     *
     * @param clientId the client id
     */
    void removeSubscription(int clientId);

    /**
     * Decrement the {@link TopicMetrics#getSubscriptions()} and
     * {@link TopicMetrics#getSubscribers()} for the list of subscriptions.
     *
     * @param subscriptionList the subscription list
     */
    void removeSubscriptions(MultiplexerTopic subscriptionList);

    /**
     * Increment the {@link TopicMetrics#getOutboundUpdates()},
     * {@link TopicMetrics#getOutboundBytes()} and
     * {@link TopicMetrics#getOutboundCompressedBytes()} metrics
     *
     * @param unCompressedSize the byte count of the uncompressed message
     * @param compressedSize the byte count of the message actually sent
     */
    void addSubscriberUpdate(int unCompressedSize, int compressedSize);
}
