package com.dortaria.diffusion.api.config;

/**
 * Timeouts configuration.
 * 
 */
public interface TimeoutsConfig extends Config
{
    /**
     * @param timeout
     *            The number of milliseconds to wait before indicating that an
     *            outbound buffer has not being written.
     * @throws ConfigException
     *             If invalid.
     */
    public void setWriteTimeout(long timeout) throws ConfigException;

    /**
     * @return the number of milliseconds to wait before indicating that an
     *         outbound buffer has not being written.
     */
    public long getWriteTimeout();

    /**
     * @param timeout
     *            The number of milliseconds to wait for a connection to an
     *            outbound connection to be established.
     * @throws ConfigException
     *             If invalid.
     */
    public void setConnectionTimeout(long timeout) throws ConfigException;

    /**
     * @return the number of milliseconds to wait for a connection to an
     *         outbound connection to be established.
     */
    public long getConnectionTimeout();
}
