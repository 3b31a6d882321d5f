package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.request.ReconnectionRequest;
import com.dortaria.diffusion.io.nio.NetworkContext;

import java.io.IOException;
import java.util.List;

/**
 * Connects to a server, trying each of a list of server details in turn
 * until a connection handshake succeeds.
 */
public interface CascadeDriver {

    /**
     * Connect a new session.
     *
     * @param serverDetailsList the server details to try, in order; not empty
     * @param networkContext the network context of the connection
     * @param connectionRequest the connection request
     * @param listener told of the progress of the cascade
     * @param maximumMessageSize the largest message the connection accepts
     * @return the result of the successful handshake
     * @throws IOException if every server details failed; the last failure
     */
    ConnectionHandshakeResult connect(
        List<? extends ServerDetails> serverDetailsList,
        NetworkContext networkContext,
        ConnectionRequest connectionRequest,
        ConnectionHandshakeEventListener listener,
        int maximumMessageSize) throws IOException;

    /**
     * Reconnect a session.
     *
     * @param serverDetailsList the server details to try, in order; not empty
     * @param networkContext the network context of the connection
     * @param reconnectionRequest the reconnection request
     * @param listener told of the progress of the cascade
     * @param maximumMessageSize the largest message the connection accepts
     * @return the result of the successful handshake
     * @throws IOException if every server details failed; the last failure
     */
    ConnectionHandshakeResult reconnect(
        List<? extends ServerDetails> serverDetailsList,
        NetworkContext networkContext,
        ReconnectionRequest reconnectionRequest,
        ConnectionHandshakeEventListener listener,
        int maximumMessageSize) throws IOException;
}
