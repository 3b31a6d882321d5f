package com.dortaria.diffusion.api.config;

/**
 * Socket configuration.
 * 
 */
public interface SocketConditioningConfig extends Config
{
    /**
     * @param size
     *            the buffer size (in bytes) of all input buffers.
     * @throws ConfigException
     *             If invalid.
     */
    public void setInputBufferSize(int size) throws ConfigException;

    /**
     * @return the buffer size (in bytes) of all input buffers.
     */
    public int getInputBufferSize();

    /**
     * @param size
     *            the buffer size (in bytes) of all output buffers.
     * @throws ConfigException
     *             If invalid.
     */
    public void setOutputBufferSize(int size) throws ConfigException;

    /**
     * @return the buffer size (in bytes) of all output buffers.
     */
    public int getOutputBufferSize();

    /**
     * Enable/disable the SO_KEEPALIVE option for all sockets.
     * 
     * @param keepAlive
     *            The value for SO_KEEPALIVE.
     * @throws ConfigException
     *             If invalid.
     */
    public void setKeepAlive(boolean keepAlive) throws ConfigException;

    /**
     * @return The enabled status of SO_KEEPALIVE for all sockets.
     */
    public boolean isKeepAlive();

    /**
     * Enable/disable the TCP_NODELAY option for all sockets.
     * 
     * @param noDelay
     *            The value for TCP_NODELAY.
     * @throws ConfigException
     *             If invalid.
     */
    public void setNoDelay(boolean noDelay) throws ConfigException;

    /**
     * @return The enabled status of TCP_NODELAY for all sockets.
     */
    public boolean isNoDelay();

    /**
     * Enable/disable the SO_REUSEADDR option for all sockets.
     * 
     * @param reuseAddress
     *            The value for SO_REUSEADDR.
     * @throws ConfigException
     *             If invalid.
     */
    public void setReuseAddress(boolean reuseAddress) throws ConfigException;

    /**
     * @return The enabled status of SO_REUSEADDR for all sockets.
     */
    public boolean isReuseAddress();
}
