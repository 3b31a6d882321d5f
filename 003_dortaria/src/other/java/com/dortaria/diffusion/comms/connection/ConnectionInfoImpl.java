/*
 * Holds a connection's type, capabilities, protocol version and remote address in final fields set
 * once by the constructor, and gives value equality over all four. The hashCode and equals methods
 * call methods on capabilities, connectionType and remoteAddress, so all three must be non-null
 * for them to work.
 */
package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;

import net.jcip.annotations.Immutable;

/**
 * Immutable information about a connection.
 */
@Immutable
public final class ConnectionInfoImpl implements ConnectionInfo {

    private final InternalConnectionType connectionType;

    private final ConnectionCapabilities capabilities;

    private final byte protocolVersion;

    private final String remoteAddress;

    /**
     * @param connectionType   The type of connection.
     * @param capabilities     The capabilities and options the connection has.
     * @param protocolVersion  The protocol version used for the connection.
     * @param remoteAddress    The (unresolved) remoteAddress of the remote end of the connection.
     */
    public ConnectionInfoImpl(
            InternalConnectionType connectionType,
            ConnectionCapabilities capabilities,
            byte protocolVersion,
            String remoteAddress) {
        this.connectionType = connectionType;
        this.capabilities = capabilities;
        this.protocolVersion = protocolVersion;
        this.remoteAddress = remoteAddress;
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
    public String getRemoteAddress() {
        return remoteAddress;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Uses the same four fields as equals, so equal objects get equal hashes. The byte version
        // is widened to int with its sign, so a negative version lowers the sum.
        int result = capabilities.hashCode();
        result = prime * result + connectionType.hashCode();
        result = prime * result + protocolVersion;
        result = prime * result + remoteAddress.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ConnectionInfoImpl other = (ConnectionInfoImpl) o;

        // connectionType is compared by identity. The primitive comparisons run first, so the
        // equals calls are only reached when those already match.
        return connectionType == other.connectionType
            && protocolVersion == other.protocolVersion
            && capabilities.equals(other.capabilities)
            && remoteAddress.equals(other.remoteAddress);
    }

    @Override
    public String toString() {
        // 128 is only the starting capacity; the builder grows if the text is longer.
        final StringBuilder sb = new StringBuilder(128);
        // The categories are appended straight after the display name, with no separator between
        // them.
        sb.append("Type=").append(connectionType.getDisplayName())
            .append(connectionType.getCategories())
            .append(", Version=").append(protocolVersion)
            .append(", Capabilities=(").append(capabilities).append(')')
            .append(", Address=").append(remoteAddress);
        return sb.toString();
    }
}
