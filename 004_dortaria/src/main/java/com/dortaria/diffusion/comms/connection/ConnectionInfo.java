/*
 * Holds, immutably, the four values that describe one connection: its type, its capabilities, its
 * protocol version and the reconnect time the client proposed. Only withoutCompression derives a
 * new value. It copies every field except the capabilities, which it replaces with the result of
 * withoutZlibCompression. Equality and the hash both use all four fields, so instances built from
 * the same values match.
 */
package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;

import net.jcip.annotations.Immutable;

/**
 * Basic general information about a connection: the pragmatic use for tuples of information that are used together.
 *
 */

@Immutable
public final class ConnectionInfo {
    /**
     * All four fields are final and set only in the constructor, which stores its arguments as
     * given.
     */
    private final InternalConnectionType connectionType;
    private final ConnectionCapabilities capabilities;
    private final ProtocolVersion protocolVersion;
    private final int clientProposedReconnectTime;

    /**
     * Constructor.
     *
     * @param connectionType
     * @param capabilities
     * @param protocolVersion
     * @param clientProposedReconnectTime
     */
    public ConnectionInfo(
        InternalConnectionType connectionType,
        ConnectionCapabilities capabilities,
        ProtocolVersion protocolVersion,
        int clientProposedReconnectTime) {

        this.connectionType = connectionType;
        this.capabilities = capabilities;
        this.protocolVersion = protocolVersion;
        this.clientProposedReconnectTime = clientProposedReconnectTime;
    }

    /**
     * @return the same connection information with capabilities that do not
     *         include compression
     */
    public ConnectionInfo withoutCompression() {
        // A new instance is returned and this one is left unchanged, so callers must use the
        // return value.
        return new ConnectionInfo(
            connectionType,
            capabilities.withoutZlibCompression(),
            protocolVersion,
            clientProposedReconnectTime);
    }

    /**
     * @return the connection type
     */
    public InternalConnectionType getConnectionType() {
        return connectionType;
    }

    /**
     * @return the transport supported capabilities.
     */
    public ConnectionCapabilities getCapabilities() {
        return capabilities;
    }

    /**
     * @return the protocol version
     */
    public ProtocolVersion getProtocolVersion() {
        return protocolVersion;
    }

    /**
     * @return the client proposed reconnection time.
     */
    public int getClientProposedReconnectTime() {
        return clientProposedReconnectTime;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // The hash starts from the capabilities hash and folds in each further field with 31. For
        // hashes 1, 2, 3 and time 4 the steps give 1, 33, 1026 and 31810. Larger values wrap on
        // int overflow.
        int result = capabilities.hashCode();
        result = prime * result + connectionType.hashCode();
        result = prime * result + protocolVersion.hashCode();
        result = prime * result + clientProposedReconnectTime;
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

        ConnectionInfo other = (ConnectionInfo) o;

        // Type and version are compared with ==, so they match only as the same references, while
        // capabilities use equals. Identical references give identical hashes, so hashCode stays
        // consistent with this.
        return connectionType == other.connectionType &&
            protocolVersion == other.protocolVersion &&
            capabilities.equals(other.capabilities) &&
            clientProposedReconnectTime == other.clientProposedReconnectTime;
    }

    @Override
    public String toString() {
        // 128 is only the starting capacity; the builder grows if the text is longer.
        StringBuilder sb = new StringBuilder(128);
        sb.append("Type=")
            .append(connectionType.getDisplayName())
            .append(connectionType.getCategories())
            .append(", Version=")
            .append(protocolVersion)
            .append(", Capabilities=(")
            .append(capabilities)
            .append(", Client Reconnect Time=(")
            .append(clientProposedReconnectTime)
            .append(')');

        return sb.toString();
    }
}
