package com.dortaria.diffusion.topics.delay.store;

import com.dortaria.diffusion.io.bytes.IBytes;

/**
 * The ingress for a single delay value.
 */
public interface DelayQueueConsumer {

    /**
     * Enqueue a topic add event.
     * @param topicId The topic ID.
     * @throws DelayQueueException if the operation cannot be performed.
     */
    void add(
        int topicId) throws DelayQueueException;

    /**
     * Enqueue a remove event.
     * @param topicId The topic ID.
     * @throws DelayQueueException if the operation cannot be performed.
     */
    void remove(
        int topicId) throws DelayQueueException;

    /**
     * Enqueue a value update.
     * @param topicId The topic ID.
     * @param value The value
     * @throws DelayQueueException if the operation cannot be performed.
     */
    void update(
        int topicId,
        IBytes value) throws DelayQueueException;

    /**
     * Enqueue a delta update.
     * @param topicId The topic ID.
     * @param delta The delta
     * @throws DelayQueueException if the operation cannot be performed.
     */
    void applyDelta(
        int topicId,
        IBytes delta) throws DelayQueueException;
}
