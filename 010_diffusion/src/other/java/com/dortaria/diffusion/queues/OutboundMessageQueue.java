package com.dortaria.diffusion.queues;

import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.message.MessageFilter;
import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.api.topic.TopicInvalidException;
import com.dortaria.diffusion.queues.throttling.InternalThrottler;

/**
 * This is used between each session and its session-client channel,
 * to hold onto Message objects that can be flushed out onto the wire.
 * <p>
 * This class is actually backed by an underlying MessageQueue.
 * </p>
 * Conflation can be done if configured.
 * @see MessageQueue
 */
public interface OutboundMessageQueue {

    /**
     * Queue the message if possible.
     * <p>
     * It is possible that the message will not be queued at all, e.g.
     * conflation, message queue limit exceeded.
     * </p>
     * <p>
     * Will not add the message to the queue if its size exceeds the maximum
     * size allowed.
     * @param message to be queued
     * @param priority the queue priority.
     * @return true if the queue is newly non-empty, i.e. if the messages was
     *         queued and the queue was empty prior to adding this one,
     *         otherwise false
     * @throws MessageQueueLimitException if the queue limit was reached or if
     *         too large a message was attempted
     */
    public boolean queue(Message message, MessagePriority priority)
        throws MessageQueueLimitException;

    /**
     * Queue the message at the head of the queue.
     * @param message to be queued
     */
    public void requeue(Message message);

    /**
     * Get the first message in the queue.
     * @return next available message to be flushed out onto the wire.
     */
    public Message poll();

    /**
     * Return the first message in the queue without removing.
     */
    public Message peek();

    /**
     * Reconfigure this queue.
     * If the new maximum size is smaller than the current number of messages in
     * the queue, the progress of removal operations will be as normal.
     *
     * @param configuration the configuration to apply.
     */
    public void reconfigure(OutboundQueueConfiguration configuration);

    /**
     * Remove all messages for the supplied topic path.
     *
     * @param topicPath the path of the topic containing messages to be
     *        removed.
     * @return the number of messages removed from the queue.
     */
    public int removeMessagesForTopic(String topicPath);

    /**
     * Clear all available messages and reset progress of limit thresholds.
     */
    public void clear();

    /**
     * Set the maximum size a single message can be and still be queued.
     *
     * @param maximumMessageSize the maximum message size, must be positive
     */
    public void setMaximumMessageSize(int maximumMessageSize);

    /**
     * Get the current number of messages queued.
     * @return current queue size
     */
    public int size();

    /**
     * Get the largest number of items the queue has contained.
     * @return queue maximum size reached
     */
    public int getLargestSize();

    /**
     * Get the maximum number of items the queue can hold.
     * @return maximum number of queued messages allowed
     */
    public int getMaximumSize();

    /**
     * Get the conflation counter. Specifying true for {@code reset} argument
     * will cause the counter to be reset to zero. In a MT environment may be discrepancies.
     *
     * @param reset if true the conflation counter is reset to zero.
     *
     * @return the conflation count.
     */
    public long getConflationCount(boolean reset);

    /**
     * @return the throttler being used to control the outbound rate of messages onto the wire.
     */
    public InternalThrottler getThrottler();

    /**
     * Extend the Message queue maximum size.
     * @param newMaximum the new maximum size
     */
    public void extend(int newMaximum);

    /**
     * Contract the maximum size of the queue.
     */
    public void contract();

    /**
     * True if the queue is considered full.
     * @return true if queue is full, otherwise false
     */
    public boolean isFull();

    /**
     * True only if the queue is not empty and is not currently throttled.
     *
     * @return true if messages are available to be received, otherwise false
     */
    public boolean hasAvailableMessages();

    /**
     * Add a message filter.
     *
     * @param topic the topic the filter applies to
     * @param filter the filter to add
     * @throws TopicInvalidException if the topic is not valid for filtering
     */
    public void addMessageFilter(String topic, MessageFilter filter) throws TopicInvalidException;

    /**
     * Remove a message filter.
     * If that results in the filter list being empty - null the filters
     * and undo the space benefit.
     * @param filter the filter to remove
     * @return true if the filter was removed.
     */
    public boolean removeMessageFilter(MessageFilter filter);
}
