package com.dortaria.diffusion.api.config;

/**
 * Configuration for the REST services.
 *
 */
public interface RestServiceConfig extends Config {

    /**
     * Get the timeout for session tokens in minutes.
     *
     * @return the time in minutes.
     */
    long getSessionTokenTimeoutInMins();

    /**
     * Set the timeout for session tokens in minutes.
     *
     * @param timeout
     *            new value for timeout in minutes.
     * @throws ConfigException
     *            if an error occurred.
     */
    void setSessionTokenTimeoutInMins(long timeout) throws ConfigException;


    /**
     * Return the configuration for the specified type of REST API.
     *
     * @param type
     *            the type of REST API.
     * @return The Rest API type specific config.
     */
    RestApiConfig getRestApiConfig(RestApiType type);


    /**
     * Add the configuration for the specified type of REST API.
     *
     * @param type
     *            the type of REST API.
     * @return The Rest API type specific config.
     * @throws ConfigException
     *         if an {@code RestApiConfig} of the given type already exists.
     */
    RestApiConfig addRestApiConfig(RestApiType type) throws ConfigException;

    /**
     * Remove the configuration for the specified type of REST API.
     *
     * @param type
     *            the type of REST API.
     * @throws ConfigException if configuration is locked
     */
    void removeRestApiConfig(RestApiType type) throws ConfigException;

    /**
     * Interface for REST API specific configuration.
     *
     */
    interface RestApiConfig extends Config {

        /**
         * Gets the type of this config.
         *
         * @return the type of this config.
         */
        RestApiType getRestApiType();

        /**
         * Sets whether debug mode is enabled.
         *
         * @param debug
         *            true to enable debug mode.
         */
        void setDebug(boolean debug);

        /**
         * Returns whether debug mode enabled.
         *
         * @return true if debug mode enabled.
         */
        @SuppressWarnings("BooleanMethodIsAlwaysInverted")
        boolean isDebug();

        /**
         * Set the maximum allowable size for an inbound request.
         *
         * @param maximumInboundRequestSize the maximum size of an inbound request in bytes
         * @throws ConfigException if an error occurred
         */
        void setMaximumInboundRequestSize(int maximumInboundRequestSize) throws ConfigException;

        /**
         * Get the maximum size of an inbound request.
         *
         * @return the maximum request size in bytes
         */
        int getMaximumInboundRequestSize();
    }


    /**
     * Types of REST API service.
     */
    enum RestApiType {
        /**
         * Used by the Direct Gateway Control Service.
         */
        GATEWAY_CONTROL;
    }
}
