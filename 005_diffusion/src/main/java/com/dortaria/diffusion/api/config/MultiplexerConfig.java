package com.dortaria.diffusion.api.config;

/**
 * Configuration for Multiplexer.
 *
 */
public interface MultiplexerConfig extends Config {

    /**
     * Default maximum event queue size.
     */
    int DEFAULT_EVENT_QUEUE_SIZE = 131072;

    /**
     * Set the Multiplexer size.
     *
     * @param size
     *            the size of the multiplexer.
     *
     * @throws ConfigException
     *            if an error occurred (e.g. Multiplexer size not in a valid range).
     */
    void setSize(int size) throws ConfigException;

    /**
     * Gets the Multiplexer size.
     *
     * @return the size of the Multiplexer.
     */
    int getSize();

    /**
     * Set the latency warning time.
     *
     * @param latencyWarning
     *            the latency warning time (in milliseconds).
     *
     * @throws ConfigException
     *             if an error occurred (e.g. latency warning time not in a valid range).
     */
    void setLatencyWarning(long latencyWarning) throws ConfigException;

    /**
     * Get the latency warning time.
     *
     * @return the latency warning time (in milliseconds) .
     */
    long getLatencyWarning();

    /**
     * Sets the monitor period.
     *
     * @param monitorPeriod
     *        the period between latency warnings.
     * @throws ConfigException
     *        if configuration is locked or the value is invalid.
     */
    void setMonitorPeriod(long monitorPeriod) throws ConfigException;

    /**
     * Gets the monitor period.
     *
     * @return the period between latency warnings.
     */
    long getMonitorPeriod();

    /**
     * Sets the maximum event queue size.
     *
     * The default is {@value #DEFAULT_EVENT_QUEUE_SIZE}
     *
     * @param size
     *        the maximum event queue size
     * @throws ConfigException
     *        if configuration is locked or the value is invalid
     */
    void setMaximumEventQueueSize(int size) throws ConfigException;

    /**
     * Gets the maximum event queue size.
     *
     * @return the size of the maximum event queue
     */
    int getMaximumEventQueueSize();

    /**
     * The load balancer used to spread newly connected clients among the
     * multiplexers or selectors.
     */
    enum LoadBalancer {
        /**
         * Round robin.
         */
        ROUND_ROBIN,
        /**
         * Least clients.
         */
        LEAST_CLIENTS
    }
}
