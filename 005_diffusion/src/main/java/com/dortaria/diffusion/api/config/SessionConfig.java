package com.dortaria.diffusion.api.config;

import java.util.Set;

/**
 * Session configuration.
 * 
 */
public interface SessionConfig
{
    /**
     * Enumeration of supported compression schemes.
     *
     */
    public static enum CompressionScheme
    {
        /**
         * ZLIB compression.
         */
        ZLIB;
    }

    /**
     * @param definition
     *            yaml structure defining the initial message queues for
     *            connections.
     * @throws ConfigException
     *             If the supplied value is invalid.
     */
    public void setQueueDefinition(String definition) throws ConfigException;

    /**
     * @return Queue definition applied to new connections or null if there is
     *         no configuration.
     */
    public String getQueueDefinition();

    /**
     * @return Gets the reconnect configuration options
     */
    public ReconnectConfig getReconnect();

    /**
     * @param frequency
     *            The frequency in milliseconds in which system ping messages
     *            should be sent.
     * @throws ConfigException
     *             If invalid value is supplied.
     */
    public void setSystemPingFrequency(long frequency) throws ConfigException;

    /**
     * @return The system ping message frequency in milliseconds.
     */
    public long getSystemPingFrequency();

    /**
     * @return the maximum amount of memory in bytes that may be used to queue
     *         messages destined for a single client connection.
     */
    public long getMaximumQueuedBytes();

    /**
     * Provide the maximum amount of memory that may be used to queue messages
     * destined for a single client connection. Set to 0 to disable the maximum.
     * {@code Long.MAX_VALUE does not function correctly as it would overflow}
     * 
     * @param bytes
     *            the maximum amount of memory in bytes that may be used to
     *            queue messages destined for a single client connection.
     * @throws ConfigException
     *             If less than 0 maximum queued bytes is provided.
     */
    public void setMaximumQueuedBytes(
        long bytes)
        throws ConfigException;

    /**
     * Define the set of {@link CompressionScheme CompressionSchemes } that may
     * be used for compression of messages to clients. Compression schemes will
     * be used both for output compression of messages to clients and input
     * decompression of messages from clients. For each client session the
     * configured scheme that most closely matches the client's requested scheme
     * will be used.
     * 
     * @param schemes
     *            the set of compression schemes that should be used. Messages
     *            will not be compressed if schemes is null or empty.
     * @throws ConfigException
     *             If set to null or empty.
     */
    public void setCompressionSchemes(
        Set<CompressionScheme> schemes)
        throws ConfigException;

    /**
     * Return the currently defined compression schemes.
     * 
     * @return the currently defined compression schemes.
     */
    public Set<CompressionScheme> getCompressionSchemes();

    /**
     * @return The maximum frame size of incoming messages.
     */
    public int getMaximumMessageSize();
}
