/*
 * Stores the protocol version, connection type and capabilities shared by every connect request.
 * The constructor assigns them once, and the final getters return them unchanged, so subclasses
 * can add fields of their own but cannot change how the serialisers read these three.
 */
package com.dortaria.diffusion.comms.connection.request;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;

import net.jcip.annotations.Immutable;

/**
 * Partial implementation of the {@link ConnectRequest} interface.
 *
 */
@Immutable
abstract class AbstractConnectRequest implements ConnectRequest {
    private final ProtocolVersion protocolVersion;
    private final InternalConnectionType type;
    private final ConnectionCapabilities capabilties;

    /**
     * Create instance of {@link AbstractConnectRequest} .
     *
     * @param protocolVersion {@link ProtocolVersion}
     * @param type connection type
     * @param capabilities {@link ConnectionCapabilities}
     */
    protected AbstractConnectRequest(
            ProtocolVersion protocolVersion,
            InternalConnectionType type,
            ConnectionCapabilities capabilities) {
        // The values are stored as passed, and the constructor does no validation of them.
        this.protocolVersion = protocolVersion;
        this.type = type;
        this.capabilties = capabilities;
    }

    @Override
    public final ProtocolVersion getProtocolVersion() {
        return protocolVersion;
    }

    @Override
    public final InternalConnectionType getConnectionType() {
        return type;
    }

    @Override
    public final ConnectionCapabilities getCapabilities() {
        return capabilties;
    }
}
