package com.dortaria.diffusion.multiplexer.server.subscription;

import com.dortaria.diffusion.multiplexer.server.statistics.MultiplexerTopicMetrics;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.topics.Topic;

import net.jcip.annotations.NotThreadSafe;

/**
 * An implementation of {@link MultiplexerTopic} for a reference topic sent to
 * clients in a multiplexed session.
 * <p>
 * {@link #increaseSubscriberCount()} and
 * {@link #decreaseSubscriberCount(int)} delegate to the source topic, and the
 * load messages are those of the source adapted for this topic.
 *
 */
@NotThreadSafe
@MultiplexerOnly
public final class MultiplexerReferenceTopic extends MultiplexerTopic {

    /**
     * Must already be registered in the topic map before this reference is created.
     */
    private final MultiplexerSourceTopic source;

    /**
     * Constructor.
     *
     * @param referenceTopic the reference topic
     * @param metrics the topic metrics
     * @param clientCount initial client count for metrics
     * @param source the source topic
     */
    public MultiplexerReferenceTopic(
            Topic referenceTopic,
            MultiplexerTopicMetrics metrics,
            int clientCount,
            MultiplexerSourceTopic source) {

        super(referenceTopic, metrics, clientCount);
        this.source = source;
    }

    /**
     * Subscriber counts of a reference are charged to the source. The source decides which monitor
     * receives them, including a derived source's own counter.
     */
    @Override
    public void increaseSubscriberCount() {
        source.increaseSubscriberCount();
    }

    @Override
    public void decreaseSubscriberCount(int n) {
        source.decreaseSubscriberCount(n);
    }

    @Override
    public TopicLoadMessages getLoadMessages() {
        // Built from the source's current load messages on every call, so a later setLoadMessages
        // on the source is seen here.
        return TopicLoadMessages.adaptForTopic(source.getLoadMessages(), this);
    }
}
