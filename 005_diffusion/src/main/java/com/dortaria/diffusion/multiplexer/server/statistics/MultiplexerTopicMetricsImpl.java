package com.dortaria.diffusion.multiplexer.server.statistics;

import com.dortaria.diffusion.collections.ExpandableLongArray;
import com.dortaria.diffusion.collections.UnsafeBitSetAccess;
import com.dortaria.diffusion.multiplexer.server.subscription.MultiplexerTopic;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetrics;
import com.dortaria.diffusion.threads.MultiplexerOnly;

/**
 * Mutable implementation of the {@link MultiplexerTopicMetrics} interface that
 * batches the updates to the global {@link TopicMetrics}.
 */
@MultiplexerOnly
public final class MultiplexerTopicMetricsImpl
    implements MultiplexerTopicMetrics {

    /**
     * These totals are changes since the last accumulateAndClear, not absolute values. They can be
     * negative after that call.
     */
    private long subscriptions = 0;
    private long subscribers = 0;
    /**
     * Holds the per-client subscription count for this topic. It is never cleared, so a client's
     * count survives across accumulateAndClear.
     */
    private final ExpandableLongArray subscriberCounts;
    private long subscriberUpdates = 0;
    private long subscriberUpdateBytes = 0;
    private long subscriberUpdateCompressedBytes = 0;

    /**
     * Construct a multiplexer topic metrics manager with the given size.
     *
     * @param clientCount the number of client connections known by the
     * multiplexer.
     */
    public MultiplexerTopicMetricsImpl(int clientCount) {
        // clientCount only sets the initial size of the per-client array.
        subscriberCounts = new ExpandableLongArray(clientCount);
    }

    /**
     * Increment the {@link TopicMetrics#getSubscriptions()},
     * {@link TopicMetrics#getSubscribers()},
     * for the first subscription from a client.
     *
     * @param clientId the client id
     */
    @Override
    public void addSubscription(int clientId) {
        subscriptions += 1;
        // A client is counted as a subscriber only when its count goes from 0 to 1. For example,
        // client 7 subscribing twice adds 2 subscriptions but only 1 subscriber.
        if (subscriberCounts.getAndIncrement(clientId) == 0L) {
            subscribers += 1;
        }
    }

    /**
     * Increment the {@link TopicMetrics#getSubscriptions()} and
     * {@link TopicMetrics#getSubscribers()} for the list of subscriptions.
     *
     * @param subscriptionList the subscription list
     */
    @Override
    public void addSubscriptions(MultiplexerTopic subscriptionList) {
        // Calls addSubscription once for each client id that forEach yields from the topic.
        UnsafeBitSetAccess.forEach(subscriptionList, this::addSubscription);
    }

    /**
     * Metric updates relating to subscription changes.
     *
     * @param clientId the client id
     */
    @Override
    public void removeSubscription(int clientId) {
        subscriptions -= 1;
        // A subscriber is removed only when the client's last subscription goes, when the count
        // drops from 1 to 0. If a client subscribes before a flush and unsubscribes after it, the
        // next batch reports subscribers as -1.
        if (subscriberCounts.getAndDecrement(clientId) == 1L) {
            subscribers -= 1;
        }
    }

    /**
     * Decrement the {@link TopicMetrics#getSubscriptions()} and
     * {@link TopicMetrics#getSubscribers()} for the list of subscriptions.
     *
     * @param subscriptionList the subscription list
     */
    @Override
    public void removeSubscriptions(MultiplexerTopic subscriptionList) {
        UnsafeBitSetAccess.forEach(subscriptionList, this::removeSubscription);
    }

    /**
     * Updates the given global {@link TopicMetrics} and resets this back to
     * 0.
     *
     * @param globalMetrics the none null global {@link TopicMetrics}
     * collector to update
     */
    public void accumulateAndClear(TopicMetrics globalMetrics) {
        // The batched deltas are handed to the global metrics in a single call. They are then
        // zeroed, so each change is reported once. subscriberCounts is left intact so that later
        // first and last subscription checks stay correct.
        globalMetrics.addMultiplexerMetrics(
            subscriptions,
            subscribers,
            subscriberUpdates,
            subscriberUpdateBytes,
            subscriberUpdateCompressedBytes);
        subscriptions = 0;
        subscribers = 0;
        subscriberUpdates = 0;
        subscriberUpdateBytes = 0;
        subscriberUpdateCompressedBytes = 0;
    }

    /**
     * Increment the {@link TopicMetrics#getOutboundUpdates()},
     * {@link TopicMetrics#getOutboundBytes()} and
     * {@link TopicMetrics#getOutboundCompressedBytes()} metrics
     *
     * @param unCompressedSize the byte count of the uncompressed message
     * @param compressedSize the byte count of the message actually sent
     */
    @Override
    public void addSubscriberUpdate(
        int unCompressedSize,
        int compressedSize) {
        subscriberUpdates += 1;
        subscriberUpdateBytes += unCompressedSize;
        subscriberUpdateCompressedBytes += compressedSize;
    }
}
