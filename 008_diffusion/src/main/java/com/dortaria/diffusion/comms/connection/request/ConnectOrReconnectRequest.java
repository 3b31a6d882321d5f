package com.dortaria.diffusion.comms.connection.request;

import com.dortaria.diffusion.comms.connection.ProtocolVersion;

/**
 * A request to connect or to reconnect a session, which can be repeated at
 * another protocol version when the server asks for one.
 */
public interface ConnectOrReconnectRequest extends ConnectRequest {

    /**
     * @param requestedVersion the protocol version to use
     * @return a copy of this request at the requested protocol version
     */
    ConnectOrReconnectRequest withProtocolVersion(ProtocolVersion requestedVersion);
}
