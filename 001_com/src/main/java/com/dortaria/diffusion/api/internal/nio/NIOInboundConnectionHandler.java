package com.dortaria.diffusion.api.internal.nio;

import com.dortaria.diffusion.connection.NIOConnectionChannel;

/**
 * A connection handler for incoming connections.
 */
public interface NIOInboundConnectionHandler
        extends NIOConnectionHandler {
    /**
     * Finally accepts a connection.
     * 
     * @param channel
     *            the connection channel
     * @throws Exception
     *             if an error occurs
     */
    void accept(NIOConnectionChannel channel)
            throws Exception;
}
