package com.dortaria.diffusion.api.publisher;

/**
 * Specifies the type of throttler to apply to a client.
 *
 */
public enum ClientThrottlerType {

    /**
     * Defines a messages per second threshold.
     */
    MESSAGES_PER_SECOND,

    /**
     * Defines a bytes per second threshold.
     */
    BYTES_PER_SECOND,

    /**
     * Defines a minimum interval between each message delivered.
     */
    MESSAGE_INTERVAL
}
