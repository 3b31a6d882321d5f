package com.dortaria.diffusion.api.config;

/**
 * Thread Pool configuration.
 * 
 */
public interface ThreadPoolConfig extends Config
{
    /**
     * @return the name of the thread pool.
     */
    public String getName();

    /**
     * @param size
     *            the size of the thread pool.
     * @throws ConfigException
     *             If outside valid range.
     */
    public void setSize(int size) throws ConfigException;

    /**
     * @return the size of the thread pool.
     */
    public int getSize();

    /**
     * @param size
     *            the size of the outbound queue.
     * @throws ConfigException
     *             If outside valid range.
     */
    public void setQueueSize(int size) throws ConfigException;

    /**
     * @return the size of the outbound queue.
     */
    public int getQueueSize();
}
