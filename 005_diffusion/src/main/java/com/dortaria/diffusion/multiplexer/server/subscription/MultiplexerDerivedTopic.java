/*
 * Stands for a derived topic, keeping the load messages it inherits but sending subscriber count
 * changes to a removal monitor given at construction rather than to the topic's own monitor. Its
 * origin flag cannot be set, so it stays false.
 */
package com.dortaria.diffusion.multiplexer.server.subscription;

import com.dortaria.diffusion.api.internal.topic.TopicRemovalMonitor;
import com.dortaria.diffusion.multiplexer.server.statistics.MultiplexerTopicMetrics;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.topics.Topic;

import net.jcip.annotations.NotThreadSafe;

/**
 * Instance of {@link MultiplexerTopic} for a derived topic sent to
 * clients in a multiplexed session.
 *
 */
@NotThreadSafe
@MultiplexerOnly
public final class MultiplexerDerivedTopic extends MultiplexerSourceTopic {

    private final TopicRemovalMonitor subscriberCounter;

    MultiplexerDerivedTopic(
            Topic topic,
            MultiplexerTopicMetrics metrics,
            int clientCount,
            TopicRemovalMonitor removalMonitor) {

        super(topic, metrics, clientCount);
        this.subscriberCounter = removalMonitor;
    }

    @Override
    public void setOrigin(boolean origin) { // NOSONAR override
        throw new UnsupportedOperationException("setOrigin called for " + this);
    }

    @Override
    public void increaseSubscriberCount() {
        subscriberCounter.changeSubscriberCount(1);
    }

    @Override
    public void decreaseSubscriberCount(int n) {
        // Zero or negative n is ignored, so the monitor only ever gets a negative change from
        // here; for n = 3 it receives -3.
        if (n > 0) {
            subscriberCounter.changeSubscriberCount(-n);
        }
    }
}
