package com.dortaria.diffusion.usage.config;

/**
 * Connection options for the usage provider.
 *
 */
public interface UsageProviderConnectionOptions {

    /**
     * Returns a connection option value, given the specified option.
     *
     * @param name A connection option
     * @return The value
     */
    int getOption(ConnectionOption name);

    /**
     * Sets a connection option value, given the specified option.
     *
     * @param name A connection option
     * @param value The value
     */
    int setOption(UsageProviderConnectionOptions.ConnectionOption name, int value);

    /**
     * Connection option.
     */
    enum ConnectionOption {
        /**
         * Delay between retries to connect.
         */
        RETRY_DELAY,

        /**
         * Time limit before trying another server.
         */
        RETRY_TIME_BEFORE_SWITCH,

        /**
         * Size of input buffer.
         */
        INPUT_BUFFER_SIZE,

        /**
         * Size of output buffer.
         */
        OUTPUT_BUFFER_SIZE,

        /**
         * Maximum number of incoming messages to queue.
         */
        MAXIMUM_QUEUE_SIZE,

        /**
         * Time limit for attempting a connection.
         */
        CONNECTION_TIMEOUT,

        /**
         * Time limit for attempting write operations.
         */
        WRITE_TIMEOUT,
    }
}
