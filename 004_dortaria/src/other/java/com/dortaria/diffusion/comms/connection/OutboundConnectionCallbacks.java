package com.dortaria.diffusion.comms.connection;

/**
 * Connection monitoring callbacks.
 */
public interface OutboundConnectionCallbacks {

    /**
     * Invoked when the connection is lost.
     */
    void onLost();

    /**
     * Invoked when the connection is closed.
     */
    void onClosed();

    /**
     * Invoked when the connection is terminated due to incoming message
     * exceeding maximum permissible size.
     */
    void onMaximumMessageSizeExceeded();
}
