package com.dortaria.diffusion.fanout;

/**
 * The configurable details required when creating clients.
 */
public interface FanOutClientConnectionDetails {
    /**
     * @return the connection timeout
     */
    int getConnectionTimeout();

    /**
     * @return the write timeout
     */
    int getWriteTimeout();

    /**
     * @return the input buffer size
     */
    int getInputBufferSize();

    /**
     * @return the output buffer size
     */
    int getOutputBufferSize();

    /**
     * @return the time to wait after a failed attempt to connect to the primary, in milliseconds
     */
    int getRetryDelay();

    /**
     * @return the maximum size of the outbound message queue
     */
    int getMaximumQueueSize();

    /**
     * @return the maximum time to wait to reconnect after a disconnection
     */
    int getReconnectTimeout();

    /**
     * @return the size of the recovery buffer
     */
    int getRecoveryBufferSize();
}
