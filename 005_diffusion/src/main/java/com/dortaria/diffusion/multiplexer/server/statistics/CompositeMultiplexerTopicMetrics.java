/*
 * Sends each metrics call on to every part in the list, in list order, so one subscription or
 * update event reaches several MultiplexerTopicMetricsImpl accumulators; the composite holds no
 * counts of its own.
 */
package com.dortaria.diffusion.multiplexer.server.statistics;

import com.dortaria.diffusion.multiplexer.server.subscription.MultiplexerTopic;
import com.dortaria.diffusion.threads.MultiplexerOnly;

import java.util.List;

/**
 * Immutable policy based implementation of the {@link MultiplexerTopicMetrics}
 * interface that runs delegates to the list of parts it is given
 */
@MultiplexerOnly
public final class CompositeMultiplexerTopicMetrics
    implements MultiplexerTopicMetrics {

    /**
     * This is the list given to the constructor, not a copy, so later changes to that list change
     * which delegates receive calls.
     */
    private final List<MultiplexerTopicMetricsImpl> delegates;

    public CompositeMultiplexerTopicMetrics(
        List<MultiplexerTopicMetricsImpl> parts) {
        delegates = parts;
    }

    @Override
    public void addSubscription(int clientId) {
        // With an empty list, this call and every other call here does nothing.
        for (MultiplexerTopicMetrics impl : delegates) {
            impl.addSubscription(clientId);
        }
    }

    @Override
    public void addSubscriptions(MultiplexerTopic topic) {
        for (MultiplexerTopicMetrics impl : delegates) {
            impl.addSubscriptions(topic);
        }
    }

    @Override
    public void removeSubscription(int clientId) {
        for (MultiplexerTopicMetrics impl : delegates) {
            impl.removeSubscription(clientId);
        }
    }

    @Override
    public void removeSubscriptions(MultiplexerTopic topic) {
        for (MultiplexerTopicMetrics impl : delegates) {
            impl.removeSubscriptions(topic);
        }
    }

    /**
     * Both sizes go unchanged to each delegate; for example, a 100-byte update sent as 40 bytes
     * adds 100 and 40 to every part's byte totals.
     */
    @Override
    public void addSubscriberUpdate(int unCompressedSize, int compressedSize) {
        for (MultiplexerTopicMetrics impl : delegates) {
            impl.addSubscriberUpdate(unCompressedSize, compressedSize);
        }
    }
}
