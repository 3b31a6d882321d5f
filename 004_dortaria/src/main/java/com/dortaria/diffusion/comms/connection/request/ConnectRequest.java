package com.dortaria.diffusion.comms.connection.request;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;

/**
 * Capabilities common to all connection request messages.
 *
 */
public interface ConnectRequest {

    /**
     * Returns the {@link ProtocolVersion}.
     *
     * @return {@link ProtocolVersion}
     */
    ProtocolVersion getProtocolVersion();

    /**
     * Returns the {@link InternalConnectionType}.
     *
     * @return {@link InternalConnectionType}
     */
    InternalConnectionType getConnectionType();

    /**
     * Returns the {@link ConnectionCapabilities}.
     *
     * @return {@link ConnectionCapabilities}
     */
    ConnectionCapabilities getCapabilities();
}
