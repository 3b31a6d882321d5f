package com.dortaria.diffusion.comms.connection.request;

import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.io.nio.NetworkChannel;

import net.jcip.annotations.Immutable;

/**
 * A reverse connection request received by a secondary server, with the
 * network channel it arrived on.
 */
@Immutable
public final class ReverseConnectionSessionRequest {

    private final String remoteServerName;
    private final String requestId;
    private final NetworkChannel networkChannel;
    private final ProtocolVersion protocolVersion;

    /**
     * Constructor.
     *
     * @param remoteServerName the name of the remote server the connection is for
     * @param requestId the id of the request for a connection
     * @param networkChannel the channel the request arrived on
     * @param protocolVersion the protocol version the primary asked for
     */
    public ReverseConnectionSessionRequest(
            String remoteServerName,
            String requestId,
            NetworkChannel networkChannel,
            ProtocolVersion protocolVersion) {
        this.remoteServerName = remoteServerName;
        this.requestId = requestId;
        this.networkChannel = networkChannel;
        this.protocolVersion = protocolVersion;
    }

    public String getRemoteServerName() {
        return remoteServerName;
    }

    public String getRequestId() {
        return requestId;
    }

    public NetworkChannel getNetworkChannel() {
        return networkChannel;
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
                getNetworkChannel());
    }
}
