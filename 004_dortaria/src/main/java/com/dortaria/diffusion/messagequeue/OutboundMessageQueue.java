package com.dortaria.diffusion.messagequeue;

import com.dortaria.diffusion.api.message.MessageFilter;
import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.api.topic.TopicSelector;
import com.dortaria.diffusion.message.InternalMessage;
import com.dortaria.diffusion.queues.throttling.InternalThrottler;
import com.dortaria.diffusion.threads.MultiplexerOnly;

/**
 * An outbound message queue.
 *
 */
public interface OutboundMessageQueue extends OutboundMessageQueueNumbers {

     /**
     * Put a message in the queue.
     * <p>
     * The message may also be conflated with an existing message in the queue
     * if this OutboundMessageQueue implementation does that.
     *
     * @param message the message to queue
     * @param priority the priority
     * @return the queue result
     */
    @MultiplexerOnly
    OutboundMessageQueue.QueueResult queue(InternalMessage message, MessagePriority priority);

    /**
     * Requeue a message at a high priority for immediate transmission.
     *
     * @param message the message to requeue
     */
    @MultiplexerOnly
    void requeue(InternalMessage message);

    /**
     * Attempt to poll a message from the queue.
     *
     * @return the next appropriate message
     */
    @MultiplexerOnly
    InternalMessage poll();

    /**
     * Attempt to peek a message from the queue.
     *
     * @return the next appropriate message
     */
    @MultiplexerOnly
    InternalMessage peek();

    /**
     * Change the configuration of this queue.
     *
     * @param configuration the configuration to change to
     */
    @MultiplexerOnly
    void reconfigure(OutboundQueueConfiguration configuration);

    /**
      * Removes all messages for a topic.
      *
      * @param topicPath the topic path
      * @return number of messages removed
      */
    @MultiplexerOnly
    int removeMessagesForTopic(String topicPath);

    /**
     * Empty this queue.
     */
    @MultiplexerOnly
    void clear();

    /**
     * @return the throttler used by this queue
     */
    @MultiplexerOnly
    InternalThrottler getThrottler();

    /**
     * Increase this queue's queue limits by a scale factor.
     *
     * @param factor the factor by which to increase the queue limits
     */
    @MultiplexerOnly
    void extend(int factor);

    /**
     * Decrease this queue's queue limits.
     */
    @MultiplexerOnly
    void contract();

    /**
     * @return <code>true</code> if this queue is full.
     */
    @MultiplexerOnly
    boolean isFull();

    /**
     * @return <code>true</code> if this queue has messages available to send.
     */
    @MultiplexerOnly
    boolean hasAvailableMessages();

    /**
     * Add a filter to the message queue.
     * @param topicSelector the topic selector for the filter
     * @param messageFilter the message filter
     */
    @MultiplexerOnly
    void addMessageFilter(TopicSelector topicSelector, MessageFilter messageFilter);

    /**
     * Remove a filter from the message queue.
     * @param messageFilter the message filter
     */
    @MultiplexerOnly
    void removeMessageFilter(MessageFilter messageFilter);

    /**
     * Create a diagnostic summary of the queue state.
     *
     * @return a string describing the summary
     */
    @MultiplexerOnly
    String createSummary();

    /**
     * @return The number of bytes currently queued.
     */
    @MultiplexerOnly
    long bytesQueued();

    /**
     * @return The number of non-topic messages currently queued.
     */
    @MultiplexerOnly
    int nonTopicMessageCount();

    /**
     * Set the allocator sequence implementation to continue from.
     * @param sequence the new allocator sequence
     */
    @MultiplexerOnly
    void setSequence(int sequence);

    /**
     * Add a value to the allocator sequence.
     *
     * @param value the value to add to the sequence
     */
    @MultiplexerOnly
    void addToSequence(int value);

    /**
     * Result of queueing a message.
     */
    public static enum QueueResult {
        /**
         * The message was accepted by the queue. The message may have
         * conflated with an existing message in the queue, but the message was
         * accepted (i.e. it was held in the queue or conflated).
         */
        ACCEPTED,
        /**
         * The queue was full and could not accept the message.
         */
        QUEUE_FULL;
    }
}
