package com.dortaria.diffusion.messagequeue;

/**
 * Number-related methods for outbound message processors.
 */
public interface OutboundMessageQueueNumbers {
    /**
     * {@link #size()}, {@link #getLargestSize()} and {@link #getMaximumSize()} are benignly racy as they are updated by
     * the multiplexer thread, which means that calling them from clients might not always return the expected value if
     * the multiplexer is running them.
     *
     * @return Number of messages in the queue.
     */
    int size();

    /**
     * {@link #size()}, {@link #getLargestSize()} and {@link #getMaximumSize()} are benignly racy as they are updated by
     * the multiplexer thread, which means that calling them from clients might not always return the expected value if
     * the multiplexer is running them.
     *
     * @return The largest number of messages that the queue has held so far.
     */
    int getLargestSize();

    /**
     * {@link #size()}, {@link #getLargestSize()} and {@link #getMaximumSize()} are benignly racy as they are updated by
     * the multiplexer thread, which means that calling them from clients might not always return the expected value if
     * the multiplexer is running them.
     *
     * @return Number of messages that the queue is permitted to hold.
     */
    int getMaximumSize();

    /**
     * One way it is racy as it can be updated by the multiplexer thread, but at the other end is fine to always decode
     * if a client ever sees different value.
     *
     * @return The sequence number that will be applied to the next message.
     */
    int getSequence();
}
