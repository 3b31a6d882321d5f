package com.dortaria.diffusion.messagequeue;

import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.utils.tuple.Pair;

/**
 * A queue for messages.
 *
 * @param <T> The type of message.
 *
 */
public interface MessageQueue<T> {

    /**
     * Put a message in the queue.
     *
     * @param message the message to queue
     * @param priority the priority
     */
    public void put(T message, MessagePriority priority);

    /**
     * Empty this queue.
     */
    public void clear();

    /**
      * Removes all messages for a topic.
      *
      * @param topicPath the topic path
      * @return the messages removed (count) and the reported size (bytes)
      */
    public Pair<Integer, Long> removeMessagesForTopic(String topicPath);

    /**
     * Requeue a message at a high priority for immediate transmission.
     *
     * @param message the message to requeue
     */
    public void requeue(T message);

    /**
     * @return the number of messages in the queue
     */
    public int size();

    /**
     * Attempt to poll a message from the queue.
     *
     * @return the next appropriate message
     */
    public T poll();

    /**
     * Attempt to peek a message from the queue.
     *
     * @return The next appropriate message, if present.
     */
    public T peek();

    /**
     * Attempt to conflate a message with an existing queued message.
     *
     * @param message the message to conflate
     * @param priority the priority to use to queue if conflation is not possible
     * @return true if the queued message has been conflated
     */
    public boolean conflate(T message, MessagePriority priority);

    /**
     * Create a diagnostic summary of the queue.
     *
     * @param sb the builder to append the summary to
     */
    public void createSummary(StringBuilder sb);
}
