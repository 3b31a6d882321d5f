package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.threads.InboundThreadOnly;

/**
 * A set of callbacks for an outbound connection.
 */
public interface OutboundConnectionCallbacks {

    /**
     * Called when the connection has been lost.
     *
     * @param rejectedCount the number messages rejected due to the connection being lost
     */
    @InboundThreadOnly
    void onLost(int rejectedCount);

    /**
     * Called when the connection has been closed.
     */
    void onClosed();

    /**
     * Called when the maximum message size has been exceeded.
     */
    void onMaximumMessageSizeExceeded();
}
