package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.io.nio.NIOBufferedChannel;

/**
 * Provide access to the handshake running on the connection
 */
public interface OutboundHandshake {

    /**
     * Perform a handshake to create the client connection.
     *
     * @param connectionHelper the connectionHelper.
     * @param nioChannel the channel to use for message I/O
     * @return the {@link ConnectionResponse} or null
     * @throws ConnectionException If handshake fails
     */
    ConnectionResponse doHandShake(OutboundConnectionHelper connectionHelper, NIOBufferedChannel nioChannel)
        throws ConnectionException;

}
