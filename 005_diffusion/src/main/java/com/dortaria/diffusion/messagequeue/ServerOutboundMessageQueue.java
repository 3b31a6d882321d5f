package com.dortaria.diffusion.messagequeue;

import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.threads.MultiplexerOnly;

/**
 * Augmented version of {@link OutboundMessageQueue} that provides interfaces
 * appropriate to use in conjunction with the Diffusion multiplexer stack.
 */
public interface ServerOutboundMessageQueue extends OutboundMessageQueue {

    /**
     * Extend the queue to allow for a large upper bound. The queue may grow
     * safely under this bound without ever signalling queue-full, but will
     * revert back to the bound specified in the {@link OutboundQueueConfiguration}
     * once it has been contracted and the queue size shrinks below a lower bound
     * (the configured upper threshold, or a percentage of the configured bound).
     * Extending the queue whilst it is already in the "extended" state, or before
     * a previous extension has been reverted, will have no effect.
     * <p>
     * The queue is expected to be subsequently <em>contracted</em> when the
     * extended queue policy is no longer required.
     *
     * @param newMaximum
     *            The new maximum size for the queue
     *
     * @see #contract()
     */
    @MultiplexerOnly
    void extend(int newMaximum);

    /**
     * Contract the queue back to its base maximum size.
     *
     * @see #extend(int)
     */
    @MultiplexerOnly
    void contract();

    /**
     * Remove messages for a particular topic.
     * @param topicId
     *            the topic id
     * @return the number of messages removed
     */
    @MultiplexerOnly
    int removeMessagesForTopic(int topicId);

    /**
     * @return the {@link PartitionedQueue}. NEVER NULL.
     */
    @MultiplexerOnly
    PartitionedQueue<Message> getPartitionedQueue();

    /**
     * Update the outbound queue statistics.
     *
     * @param topicBytesDelta
     *            The number of additional "topic" bytes that have been queued
     * @param topicMessagesDelta
     *            The number of additional "topic" messages that have been queued
     * @return {@link QueueResult} indicating whether the message can be queued
     */
    @MultiplexerOnly
    QueueResult updateStatistics(long topicBytesDelta, int topicMessagesDelta);
}
