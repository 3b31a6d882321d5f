package com.dortaria.diffusion.comms.connection.request;

import com.dortaria.diffusion.comms.connection.ProtocolVersion;

import net.jcip.annotations.Immutable;

/**
 * The request a primary server sends over a connection it has opened to a
 * secondary server, asking the secondary to take the connection as the one it
 * requested.
 */
@Immutable
public final class ReverseConnectionRequest {

    private final String remoteServerName;
    private final String requestId;
    private final String serverUUID;
    private final ProtocolVersion protocolVersion;

    /**
     * Constructor.
     *
     * @param remoteServerName the name of the remote server at the secondary
     * @param requestId the id of the secondary's request for a connection
     * @param serverUUID the UUID of the primary server
     * @param protocolVersion the protocol version
     */
    public ReverseConnectionRequest(
            String remoteServerName,
            String requestId,
            String serverUUID,
            ProtocolVersion protocolVersion) {
        this.remoteServerName = remoteServerName;
        this.requestId = requestId;
        this.serverUUID = serverUUID;
        this.protocolVersion = protocolVersion;
    }

    public String getRemoteServerName() {
        return remoteServerName;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getServerUUID() {
        return serverUUID;
    }

    public ProtocolVersion getProtocolVersion() {
        return protocolVersion;
    }

    @Override
    public String toString() {
        return String.format(
                "%s(%s, %s, %s, %s)",
                getClass().getSimpleName(),
                getProtocolVersion(),
                getRemoteServerName(),
                getRequestId(),
                getServerUUID());
    }
}
