package com.dortaria.diffusion.messagequeue;

import com.dortaria.diffusion.message.InternalMessage;

/**
 * A queue of {@link InternalMessage} objects.
 *
 */
public interface MessageQueue {

    /**
     * Add message to the tail of the queue.
     *
     * @param message the message
     */
    void put(InternalMessage message);

    /**
     * Remove messages from this queue.
     */
    void clear();

    /**
     * Requeue a message that was just taken.
     *
     * <p>It is an error to requeue a message that was not just taken.
     * No changes are made if the message queue is full or if the message was not last taken.
     *
     * @param message the message
     */
    void requeue(InternalMessage message);

    /**
     * Gets the number of messages currently in the queue.
     *
     * @return the number of messages
     */
    int size();

    /**
     * Returns and removes the head of this queue, or null if this queue is empty.
     */
    InternalMessage poll();

    /**
     * Returns, but does not remove, the head of this queue, or returns null if this queue is
     * empty.
     */
    InternalMessage peek();
}
