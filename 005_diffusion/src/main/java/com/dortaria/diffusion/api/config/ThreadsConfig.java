package com.dortaria.diffusion.api.config;

import java.util.List;

/**
 * Threads configuration.
 * 
 */
public interface ThreadsConfig extends Config
{
    /**
     * @param name
     *            specify the name of the thread pool to use for executing
     *            inbound messages.
     * @throws ConfigException
     *             If the supplied pool is invalid.
     */
    public void setInboundPool(String name) throws ConfigException;

    /**
     * @return the name of the thread pool to use for executing inbound
     *         messages.
     */
    public String getInboundPool();

    /**
     * @param size
     *            the size of the background thread pool used for performing
     *            timers and repeating functions.
     * @throws ConfigException
     *             If the supplied size is invalid.
     */
    public void setBackgroundPoolSize(int size) throws ConfigException;

    /**
     * @return the size of the background thread pool used for performing timers
     *         and repeating functions.
     */
    public int getBackgroundPoolSize();

    /**
     * @param writers
     *            the number of writer selectors, used to distribute load across
     *            selectors.
     * @throws ConfigException
     *             If the supplied number is invalid.
     */
    public void setWriterSelectors(int writers) throws ConfigException;

    /**
     * @return the number of writer selectors, used to distribute load across
     *         selectors.
     */
    public int getWriterSelectors();

    /**
     * @return the configuration for all defined pools.
     */
    public List<ThreadPoolConfig> getPools();

    /**
     * @param name
     *            Add a new named thread pool
     * @return the thread pool configuration that has been added.
     * @throws ConfigException
     *             If invalid.
     */
    public ThreadPoolConfig addPool(String name) throws ConfigException;

    /**
     * @param name
     *            The name of the thread pool to retrieve.
     * @return the thread pool configuration.
     */
    public ThreadPoolConfig getPool(String name);
}
