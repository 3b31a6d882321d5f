package com.dortaria.diffusion.api.config;

/**
 * Configuration for a Queue.
 *
 */
public interface QueueConfig extends Config {

    /**
     * Get the Queue name.
     *
     * @return the name of the Queue.
     */
    String getName();

    /**
     * Set the maximum queue depth size.
     *
     * @param maximumDepth
     *            maximum depth size, zero to indicate unlimited.
     *
     * @throws ConfigException
     *            if there is an error while setting new maximum depth value.
     */
    void setMaximumDepth(int maximumDepth) throws ConfigException;

    /**
     * Gets the maximum queue depth size.
     *
     * @return maximum queue depth size (0 indicates unlimited).
     */
    int getMaximumDepth();

    /**
     * Set whether the queue conflates messages.
     *
     * @param conflates
     *            true if messages are conflated.
     * @throws ConfigException
     *            if configuration is locked.
     */
    void setConflates(boolean conflates) throws ConfigException;

    /**
     * Get whether the queue conflates messages.
     *
     * @return true if messages are conflated.
     */
    boolean conflates();

    /**
     * Set the upper threshold for the queue.
     *
     * @param upperThreshold
     *            upper threshold
     *
     * @throws ConfigException
     *             if there is an error while setting new upper threshold value.
     */
    void setUpperThreshold(int upperThreshold) throws ConfigException;

    /**
     * Gets the upper threshold for the queue.
     *
     * @return upper threshold.
     */
    int getUpperThreshold();

    /**
     * Set the lower threshold for the queue.
     *
     * @param lowerThreshold
     *            lower threshold
     *
     * @throws ConfigException
     *             if there is an error while setting new lower threshold value.
     */
    void setLowerThreshold(int lowerThreshold) throws ConfigException;

    /**
     * Gets the lower threshold for the queue.
     *
     * @return lower threshold.
     */
    int getLowerThreshold();

    /**
     * Set the maximum allowable size for the queue.
     *
     * @param maximumBytes
     *            maximum queue size, 0 for unbounded.
     *
     * @throws ConfigException
     *            if there is an error while setting new maximum bytes value.
     */
    void setMaximumBytes(long maximumBytes) throws ConfigException;

    /**
     * Gets the maximum allowable size of the queue.
     *
     * @return maximum queue size
     */
    long getMaximumBytes();
}
