package com.dortaria.diffusion.comms.connection.request;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;

import net.jcip.annotations.Immutable;

/**
 * The request a primary server sends over a connection it has opened to a
 * secondary server, asking the secondary to take the connection as the one it
 * requested. Its connection type is the one the secondary accepts it by,
 * {@link InternalConnectionType#WEBSOCKET_REVERSE_SERVER}.
 */
@Immutable
public final class ReverseConnectionRequest extends AbstractConnectRequest
        implements ConnectOrReconnectRequest {

    private final String remoteServerName;
    private final String requestId;
    private final String serverUUID;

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
        super(
                protocolVersion,
                InternalConnectionType.WEBSOCKET_REVERSE_SERVER,
                ConnectionCapabilities.UNIFIED_ALL_CAPABILITIES);
        this.remoteServerName = remoteServerName;
        this.requestId = requestId;
        this.serverUUID = serverUUID;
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

    @Override
    public ReverseConnectionRequest withProtocolVersion(ProtocolVersion requestedVersion) {
        return new ReverseConnectionRequest(remoteServerName, requestId, serverUUID, requestedVersion);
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
