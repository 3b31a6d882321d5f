package com.dortaria.diffusion.api.internal.nio;

import com.dortaria.diffusion.connection.ConnectionException;
import com.dortaria.diffusion.connection.NIOConnectionChannel;

/**
 * Extension of the connection handler interface for outbound connections.
 */
public interface NIOOutboundConnectionHandler extends NIOConnectionHandler {

    /**
     * Called when a connection channel has been created for the connection.
     *
     * @param channel
     *            the connection channel that has been created.
     */
    void connect(NIOConnectionChannel channel) throws ConnectionException;
}
