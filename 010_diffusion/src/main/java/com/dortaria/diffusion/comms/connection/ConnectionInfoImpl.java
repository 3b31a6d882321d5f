/*
 * Immutable value combining a connection's type, capability set and protocol version, with
 * equality, hashing and a readable form all built from those three fields;
 * ConnectionInfoSerialiser writes the same fields and rebuilds instances through this constructor.
 */
package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link ConnectionInfo}.
 */
@Immutable
public final class ConnectionInfoImpl implements ConnectionInfo {

    private final InternalConnectionType connectionType;
    private final ConnectionCapabilities capabilities;
    private final byte protocolVersion;

    /**
     * Constructor
     *
     * @param connectionType the connection type
     * @param capabilities the connection capabilities
     * @param protocolVersion the protocol version
     */
    public ConnectionInfoImpl(
        InternalConnectionType connectionType,
        ConnectionCapabilities capabilities,
        byte protocolVersion) {

        this.connectionType = connectionType;
        this.capabilities = capabilities;
        this.protocolVersion = protocolVersion;
    }

    @Override
    public InternalConnectionType getConnectionType() {
        return connectionType;
    }

    @Override
    public ConnectionCapabilities getCapabilities() {
        return capabilities;
    }

    @Override
    public byte getProtocolVersion() {
        return protocolVersion;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Folds the three fields with multiplier 31, e.g. capabilities hash 1, type hash 2,
        // version 3 gives (1*31+2)*31+3 = 1026; the byte version widens to int, so a negative
        // version lowers the result.
        int result = capabilities.hashCode();
        result = prime * result + connectionType.hashCode();
        result = prime * result + protocolVersion;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null || getClass() != obj.getClass()) {
            return false;
        } else {
            final ConnectionInfoImpl other = (ConnectionInfoImpl) obj;
            // The type is compared by identity because it is an enum constant (the serialiser
            // relies on values() and ordinal()); the same three fields as hashCode are used, so
            // equal objects hash alike.
            return connectionType == other.connectionType &&
                protocolVersion == other.protocolVersion &&
                capabilities.equals(other.capabilities);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(128);
        // Categories follow the display name with no separator, giving e.g.
        // "Type=<name><categories>, Version=3, Capabilities=(...)".
        sb.append("Type=").append(connectionType.getDisplayName()).append(connectionType.getCategories())
            .append(", Version=").append(protocolVersion)
            .append(", Capabilities=(").append(capabilities).append(')');
        return sb.toString();
    }

}
