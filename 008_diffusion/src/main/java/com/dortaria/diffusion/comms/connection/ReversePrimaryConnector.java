package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.io.nio.NetworkContext;

import java.io.IOException;

/**
 * Opens, for a primary server, the connection that a secondary server
 * requested, and asks the secondary to take it as a reverse connection.
 */
public interface ReversePrimaryConnector {

    /**
     * Connect to the secondary server.
     *
     * @param remoteServerName the name of the remote server at the secondary
     * @param requestId the id of the secondary's request for a connection
     * @param serverUUID the UUID of this server
     * @param serverDetails the details of the secondary server
     * @param networkContext the network context of the connection
     * @param maximumMessageSize the largest message the connection accepts
     * @return the connected channel
     * @throws IOException if the connection or its handshake fails
     */
    ReversePrimaryConnectionResult connect(
        String remoteServerName,
        String requestId,
        String serverUUID,
        ServerDetails serverDetails,
        NetworkContext networkContext,
        int maximumMessageSize) throws IOException;
}
