package com.dortaria.diffusion.queues;

import com.dortaria.diffusion.api.message.MessagePriority;

/**
 * Abstraction for a source of outgoing messages on a session.
 *
 * @param <T> the type of Object the queue holds.
 * @see OutboundMessageQueue
 */
public interface MessageQueue<T> {
    /**
     * Place a message in the queue.
     *
     * @param message the message.
     * @param priority the priority to apply.
     */
    public void put(T message, MessagePriority priority);

    /**
     * clear the queue of all messages.
     */
    public void clear();

    /**
     * Remove all messages for the supplied topic path.
     *
     * @param topicPath the path of the topic containing messages to be
     *        removed.
     * @return the number of messages removed from the queue.
     */
    public int removeMessagesForTopic(String topicPath);

    /**
     * Put a message at the head of the queue.
     *
     * @param message the message.
     */
    public void requeue(T message);

    /**
     * Returns the number of messages currently on the queue.
     */
    public int size();

    /**
     * Take a message from the queue.
     *
     * @return null if the queue is empty.
     */
    public T poll();

    /**
     * Return a message from the queue.
     *
     * @return null if the queue is empty.
     */
    public T peek();

    /**
     * Attempt to conflate the supplied message with one already on the queue.
     *
     * @param message the message.
     * @param priority the priority to apply.
     *
     * @return true if the message was conflated. If false, the message must be
     *         queued using {@link #put(Object, MessagePriority)}.
     */
    public boolean conflate(T message, MessagePriority priority);
}
