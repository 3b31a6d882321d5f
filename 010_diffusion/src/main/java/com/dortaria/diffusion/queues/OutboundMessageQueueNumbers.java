package com.dortaria.diffusion.queues;

/**
 * Describes the state of a {@link OutboundMessageQueue}.
 */
public interface OutboundMessageQueueNumbers {

    /**
     * Get the size of the queue in messages.
     *
     * @return the size
     */
    public int size();

    /**
     * Get the largest historical size of the queue
     *
     * @return the size
     */
    public int getLargestSize();

    /**
     * The configured maximum size of the queue in messages.
     *
     * @return the maximum size
     */
    public int getMaximumSize();

    /**
     * Number of messages conflated.
     *
     * @param reset whether to reset the count
     * @return number of conflations
     */
    public long getConflationCount(boolean reset);
}
