package com.dortaria.diffusion.api.config;

/**
 * Configuration of reconnect options.
 *
 */
public interface ReconnectConfig extends Config {

    /**
     * The reconnect keep alive
     *
     * @param keepAliveSeconds in seconds, zero to indicate disabled
     * @throws ConfigException if an error occurred
     */
    void setKeepAlive(long keepAliveSeconds) throws ConfigException;

    /**
     * Gets the connection reconnect keep alive in seconds.
     *
     * @return the reconnect keep alive in seconds
     */
    long getKeepAlive();

    /**
     * Sets the maximum queue depth for the server connection
     *
     * @param maximumQueueSize
     * @throws ConfigException
     */
    void setMaximumQueueDepth(int maximumQueueSize) throws ConfigException;

    /**
     * Gets the maximum data queue depth of the server connection.
     *
     * @return the numbers of messages which may be queued (0 indicates unlimited)
     */
    int getMaximumQueueDepth();

    /**
     * Sets the size of the recovery buffer for identification of delta data to assist in quickly recovering client
     * connections following a short term disconnection.
     *
     * @param recoveryBufferSize
     *            size in bytes, zero to indicate disabled
     * @throws ConfigException
     *             if an error occurred e.g. negative number or not a number.
     */
    void setRecoveryBufferSize(int recoveryBufferSize) throws ConfigException;

    /**
     * Gets the size of the recovery buffer for identification of delta data o the server connection for quick recovery
     * of client connections following a short term disconnection.
     *
     * @return the size of the recovery buffer in bytes
     */
    int getRecoveryBufferSize();

}
