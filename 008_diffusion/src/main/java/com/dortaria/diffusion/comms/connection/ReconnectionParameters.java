package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.api.internal.connection.ServerDetails;

import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * What an {@link OutboundConnectionImpl} needs to reconnect: the servers to cascade through, the
 * listener told of the attempts, and the connection type and capabilities of the original
 * connection request.
 */
@Immutable
final class ReconnectionParameters {
    private final List<ServerDetails> serverDetails;
    private final ConnectionHandshakeEventListener eventListener;
    private final InternalConnectionType connectionType;
    private final ConnectionCapabilities capabilities;

    /* package */ ReconnectionParameters(
        List<ServerDetails> serverDetails,
        ConnectionHandshakeEventListener eventListener,
        InternalConnectionType connectionType,
        ConnectionCapabilities capabilities) {

        this.serverDetails = serverDetails;
        this.eventListener = eventListener;
        this.connectionType = connectionType;
        this.capabilities = capabilities;
    }

    /**
     * @return the servers to cascade through when reconnecting
     */
    List<ServerDetails> getServerDetails() {
        return serverDetails;
    }

    /**
     * @return the listener of the reconnection attempts
     */
    ConnectionHandshakeEventListener getEventListener() {
        return eventListener;
    }

    /**
     * @return the connection type of the original request
     */
    InternalConnectionType getConnectionType() {
        return connectionType;
    }

    /**
     * @return the capabilities of the original request
     */
    ConnectionCapabilities getCapabilities() {
        return capabilities;
    }
}
