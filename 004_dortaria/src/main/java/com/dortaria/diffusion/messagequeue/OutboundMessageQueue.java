package com.dortaria.diffusion.messagequeue;

import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.threads.MultiplexerOnly;

/**
 * An outbound message queue.
 *
 */
public interface OutboundMessageQueue extends OutboundMessageQueueNumbers, Iterable<Message> {

     /**
     * Put a message in the queue.
     * <p>
     * The message may also be conflated with an existing message in the queue
     * if this OutboundMessageQueue implementation does that.
     *
     * @param message the message to queue
     * @return the queue result
     */
    @MultiplexerOnly
    OutboundMessageQueue.QueueResult queue(Message message);

    /**
     * Attempt to poll a message from the queue.
     *
     * @return the next appropriate message
     */
    @MultiplexerOnly
    Message poll();

    /**
     * Attempt to peek a message from the queue.
     *
     * @return the next appropriate message
     */
    @MultiplexerOnly
    Message peek();

    /**
     * Change the configuration of this queue.
     *
     * @param configuration the configuration to change to
     */
    @MultiplexerOnly
    void reconfigure(OutboundQueueConfiguration configuration);

    /**
     * @return the configuration of this queue
     */
    OutboundQueueConfiguration getConfiguration();

    /**
     * @param message a message
     * @return true if the queue can take the message without exceeding its
     *         limits
     */
    boolean hasCapacityFor(Message message);

    /**
     * Remove all messages from the queue.
     */
    @MultiplexerOnly
    void clear();

    /**
     * @return true if the queue holds messages to send
     */
    @MultiplexerOnly
    boolean hasAvailableMessages();

    /**
     * @return a description of the limit that the queue has exceeded
     */
    String describeOverflow();

    /**
     * @return a summary of the queue's state
     */
    @MultiplexerOnly
    String createSummary();

    /**
     * @return the number of bytes queued
     */
    @MultiplexerOnly
    long bytesQueued();

    /**
     * @return true if sending the queued messages may be delayed
     */
    @MultiplexerOnly
    boolean canDelaySend();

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
        QUEUE_FULL,
        /**
         * The message is larger than the queue may ever hold.
         */
        MESSAGE_TOO_LARGE;
    }
}
