package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.NetworkContext;

import java.io.IOException;

/**
 * Connects, for a secondary server, a session over a connection that a
 * primary server opened to it.
 */
public interface ReverseSecondaryConnector {

    /**
     * Perform the connection handshake over the channel.
     *
     * @param networkChannel the channel opened by the primary server
     * @param serverDetails the details of the primary server
     * @param networkContext the network context of the connection
     * @param connectionRequest the connection request
     * @param listener told of the progress of the handshake
     * @param maximumMessageSize the largest message the connection accepts
     * @return the result of the successful handshake
     * @throws IOException if the handshake fails
     */
    ConnectionHandshakeResult connect(
        NetworkChannel networkChannel,
        ServerDetails serverDetails,
        NetworkContext networkContext,
        ConnectionRequest connectionRequest,
        ConnectionHandshakeEventListener listener,
        int maximumMessageSize) throws IOException;
}
