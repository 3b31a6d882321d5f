package com.dortaria.diffusion.api.config;

/**
 * Configuration for a Client Service.
 *
 */
public interface ClientServiceConfig extends Config {

    /**
     * Name of the client service.
     *
     * @return the name.
     */
    String getName();

    /**
     * Set the message sequence timeout.
     *
     * @param timeout
     * @throws ConfigException
     */
    void setMessageSequenceTimeout(long timeout) throws ConfigException;

    /**
     * Get the message sequence timeout.
     *
     * @return the timeout
     */
    long getMessageSequenceTimeout();

    /**
     * Set the websocket origin.
     *
     * @param origin
     * @throws ConfigException
     */
    void setWebsocketOrigin(String origin) throws ConfigException;

    /**
     * Get the websocket origin.
     *
     * @return the origin
     */
    String getWebsocketOrigin();

    /**
     * Set the CORS origin.
     *
     * @param origin
     * @throws ConfigException
     */
    void setCORSOrigin(String origin) throws ConfigException;

    /**
     * Get the CORS origin.
     *
     * @return the origin
     */
    String getCORSOrigin();

    /**
     * Set the maximum size of an inbound request
     * @param maximumInboundRequestSize
     * @throws ConfigException
     */
    void setMaximumInboundRequestSize(int maximumInboundRequestSize) throws ConfigException;

    /**
     * Get the maximum size of an inbound request
     * @return the maximum size of an inbound request in bytes
     */
    int getMaximumInboundRequestSize();

    /**
     * Set whether cookies are disabled.
     *
     * @param disabled
     * @throws ConfigException
     */
    void setCookieDisabled(boolean disabled) throws ConfigException;

    /**
     * Gets whether cookies are disabled.
     *
     * @return True if disabled, otherwise false
     */
    boolean isCookieDisabled();

    /**
     * Sets whether client-side debugging is enabled.
     *
     * @param debug
     */
    void setDebug(boolean debug);

    /**
     * Gets whether client-side debugging is enabled.
     *
     * @return True if enabled, otherwise false
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    boolean isDebug();
}
