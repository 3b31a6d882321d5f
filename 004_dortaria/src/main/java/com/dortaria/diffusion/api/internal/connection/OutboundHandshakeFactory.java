package com.dortaria.diffusion.api.internal.connection;

import com.dortaria.diffusion.comms.connection.OutboundHandshake;

/**
 * This builds the handshake for an outbound connection from the details of the target server.
 */
public interface OutboundHandshakeFactory {
    /**
     * Creates the handshake.
     *
     * @param serverDetails the details of the remote server.
     * @return the handshake.
     */
    OutboundHandshake create(final InternalServerDetails serverDetails);
}
