package com.dortaria.diffusion.comms.connection.response;

import com.dortaria.diffusion.comms.connection.ProtocolVersion;

/**
 * Used to calculate a correct protocol to use for the connection
 *
 */
public interface ProtocolNegotiator {
    /**
     * Calculate the protocol to use for the connection. If the client protocol version is not supported by the
     * server then return a supported version that is closest to the client version. If the client version is
     * supported then just return the client version.
     *
     * @param clientProtocolVersion the protocol version that the client wants to use.
     * @return the new requested protocol version or the client one.
     */
    ProtocolVersion calculateProtocol(ProtocolVersion clientProtocolVersion);
}
