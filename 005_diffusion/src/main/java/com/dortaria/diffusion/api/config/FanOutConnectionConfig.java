package com.dortaria.diffusion.api.config;

import java.util.List;

/**
 * Represents a fanout connection.
 * @deprecated
 */
@Deprecated
public interface FanOutConnectionConfig extends Config {

    /**
     * Unique name given to this fanout connection
     *
     * @return the name
     */
    String getName();

    /**
     * URL of the Diffusion server we are connecting to
     *
     * @return the url
     */
    String getUrl();


    /**
     * Set the number of seconds to wait before retrying to connect when the connection is lost or it
     * is not established i.e. initial creation. Negative amounts are invalid.
     *
     * @param retryDelay the retry delay in seconds
     * @throws ConfigException if configuration is read-only or the retry delay is invalid
     */
    void setRetryDelay(int retryDelay) throws ConfigException;

    /**
     * Get the number of seconds to wait before retrying to connect.
     *
     * @return The number of set retry delay in seconds
     */
    int getRetryDelay();

    /**
     * Set the authentication principal.
     *
     * @param principal The authentication principal
     * @throws ConfigException if configuration is read-only
     */
    void setPrincipal(final String principal) throws ConfigException;

    /**
     * Get the authentication principal.
     *
     * @return The principal.
     */
    String getPrincipal();

    /**
     * Set the authentication credentials.
     *
     * @param password The authentication password
     * @throws ConfigException if configuration is read-only
     */
    void setPassword(final String password) throws ConfigException;

    /**
     * Get the authentication credentials.
     *
     * @return The password
     */
    String getPassword();

    /**
     * Set the connection timeout. Negative amounts are invalid.
     *
     * @param timeout The connection timeout in milliseconds.
     * @throws ConfigException if configuration is read-only, or the connection timeout is negative.
     */
    void setConnectionTimeout(final int timeout) throws ConfigException;

    /**
     * Get the connection timeout.
     *
     * @return The connection timeout in milliseconds.
     */
    int getConnectionTimeout();

    /**
     * Set the write operation timeout. Negative amounts are invalid.
     *
     * @param timeout
     *            The write operation timeout in milliseconds.
     * @throws ConfigException
     *             if configuration is read-only, or if the timeout is negative.
     */
    void setWriteTimeout(final int timeout) throws ConfigException;

    /**
     * Get the write operation timeout in milliseconds.
     *
     * @return The write operation timeout.
     */
    int getWriteTimeout();

    /**
     * Set the length of the input buffer associated with this connection. This buffer is used to hold
     * the incoming bytes for this connection.
     *
     * @param lengthInBytes
     *            in bytes, zero to indicate the default
     * @throws ConfigException
     *            if configuration is read-only or if the input buffer size is invalid.
     */
    void setInputBufferSize(final int lengthInBytes) throws ConfigException;

    /**
     * Get the length of the input buffer associated with this connection. This buffer is used to hold the
     * incoming bytes for this connection.
     *
     * @return input buffer size in bytes
     */
    int getInputBufferSize();

    /**
     * Set the length of the output buffer associated with this connection. This buffer is used to hold
     * outgoing bytes for this connection.
     *
     * @param lengthInBytes
     *            in bytes, zero to indicate the default
     * @throws ConfigException
     *           if configuration is read-only or if the output buffer size is invalid.
     */
    void setOutputBufferSize(final int lengthInBytes) throws ConfigException;

    /**
     * Get the length of the output buffer associated with this connection. This buffer is used to hold the
     * outgoing bytes for this connection.
     *
     * @return output buffer size in bytes
     */
    int getOutputBufferSize();

    /**
     * Set the interval in seconds at which the connection will attempt to reconnect when it
     * detects a problem.
     *
     * @param timeout
     *           in seconds, zero to indicate disabled
     * @throws ConfigException
     *           if configuration is read-only or if the reconnect timeout is invalid
     */
    void setReconnectTimeout(final int timeout) throws ConfigException;

    /**
     * Get the reconnect timeout for this connection. If the connection is disconnected it will
     * attempt to reconnect. Specifies the time allowed for it do so before counting it as a flush of the
     * recovery buffers.
     *
     * @return the interval in seconds, zero to indicate disabled
     */
    int getReconnectTimeout();

    /**
     * Sets the size of the recovery buffer associated with this server link.
     *
     * @param sizeInBytes
     *        size in bytes, zero to indicate disabled
     * @throws ConfigException
     *        if configuration is read-only or if the recovery buffer size is invalid or conflates.
     */
    void setRecoveryBufferSize(final int sizeInBytes) throws ConfigException;

    /**
     * Get the size of the recovery buffer associated with this connection. The recovery buffer is used to hold data
     * sent while the connection is disconnected in order to allow it to be quickly recovered when the connection
     * is reestablished.
     *
     * @return the size of the recovery buffer in bytes
     */
    int getRecoveryBufferSize();

    /**
     * Sets the maximum depth of any queue in the connection
     *
     * @param maximumQueueSize
     *        the maximum depth of the queue
     * @throws ConfigException
     *        if configuration is read-only or if the maximum queue size is invalid
     */
    void setMaximumQueueSize(final int maximumQueueSize) throws ConfigException;

    /**
     * Gets the maximum data queue depth of the server connection.
     *
     * @return the numbers of messages which may be queued (0 indicates unlimited)
     */
    int getMaximumQueueSize();

    /**
     * @param linkName the name of the link
     * @param selector the selector of the link
     * @return the new config
     * @throws ConfigException if  a config with the same name already exists
     */
    FanOutLinkConfig addLink(String linkName, String selector) throws ConfigException;

    /**
     * @param linkName the name of the link
     * @return the link config
     */
    FanOutLinkConfig getLink(String linkName);

    /**
     * @return the link configs
     */
    List<FanOutLinkConfig> getLinks();

}
