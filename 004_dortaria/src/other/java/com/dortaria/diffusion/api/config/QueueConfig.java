package com.dortaria.diffusion.api.config;

/**
 * Specifies possible configuration options for a Queue.
 *
 */
public interface QueueConfig extends Config {

    /**
     * Gets the name of the queue definition
     * @return the name
     */
    String getName();

    /**
     * Sets the maximum number of Messages that will be held in the Queue for each client. <P>
     *
     * default value is 1000
     *
     * @param maximumDepth The maximum number of Queued Messages.
     * @throws ConfigException If the value is out of the valid range
     */
    void setMaximumDepth(int maximumDepth) throws ConfigException;

    /**
     * Gets the maximum number of Messages that will be held in the Queue for each client.
     *
     * @return The maximum number of Queued Messages.
     */
    int getMaximumDepth();

    /**
     * Sets whether the contents of the queue is conflated.
     *
     * default value is false
     *
     * @param conflates Whether the contents of the queue is conflated
     * @throws ConfigException If the configuration cannot be changed
     */
    void setConflates(boolean conflates) throws ConfigException;

    /**
     * Gets whether the contents of the queue is conflated
     *
     * @return Whether the contents of the queue is conflated
     */
    boolean conflates();

    /**
     * Sets the upper threshold
     * Default value is -1 indicating that the upper threshold is disabled.
     *
     * @param threshold Percentage of maximum Queue depth, greater than lower threshold
     * @throws ConfigException If the value is out of the valid range
     */
    void setUpperThreshold(int threshold) throws ConfigException;

    /**
     * Returns the upper threshold
     *
     * @return The upper threshold
     */
    int getUpperThreshold();

    /**
     * Sets the lower threshold
     * Default value is -1 indicating that the lower threshold is disabled.
     *
     * @param threshold Percentage of maximum Queue depth, less than upper threshold
     * @throws ConfigException If the value is out of the valid range
     */
    void setLowerThreshold(int threshold) throws ConfigException;

    /**
     * Returns the lower threshold
     *
     * @return The lower threshold
     */
    int getLowerThreshold();

}
