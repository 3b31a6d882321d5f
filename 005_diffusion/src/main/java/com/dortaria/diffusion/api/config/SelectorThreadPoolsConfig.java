package com.dortaria.diffusion.api.config;

/**
 * Represents a named set of pools of threads to execute in the context of selection. Connectors must always refer to
 * a selector thread pool.
 *
 */
public interface SelectorThreadPoolsConfig extends Config {

    /** The well known name for the default selector thread pool. */
    public static final String DEFAULT_NAME = "SelectorThreadPool";

    /**
     * Set the default pool for selector processing.
     *
     * @param name
     *            the name of the selector thread pool to configure as default.
     * @throws ConfigException
     *            if the configuration is locked.
     */
    void setDefaultSelectorThreadPool(String name) throws ConfigException;

    /**
     * Add an selector thread pool to the set of configured selector thread pools.
     *
     * @param name
     *            the name of the new selector thread pool.
     * @param size
     *            the number of threads in the new selector thread pool.
     * @return the new config instance
     * @throws ConfigException
     *             if the configuration is locked.
     */
    SelectorThreadPoolConfig addPool(String name, int size) throws ConfigException;

    /**
     * Get the selector thread pool that is configured as the default.
     *
     * @return the name of the default selector thread pool.
     */
    String getDefaultPool();

    /**
     * Get a configured selector thread pool by name.
     *
     * @param name
     *            the name of the selector thread pool to get.
     * @return the selector thread pool
     */
    SelectorThreadPoolConfig getPool(String name);

    /**
     * the number of threads defined by all the pools that are execute in the blocking context of selection.
     *
     * @return the 'effective' number of selector threads
     */
    int getSelectorThreadCount();

}
