package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.io.nio.NetworkChannel;

/**
 * Acceptor of reverse connections.
 */
interface ReverseConnectionAcceptor {

    /**
     * Accept the connection. The channel is open and connected to the remote primary server. If accepted, ownership of the channel
     * is taken and is responsible for it; if not accepted, the sender owns it and should close it.
     *
     * @param serverName the name of the remote server
     * @param channel the network channel
     * @param protocolVersion the protocol version to use for this connection
     */
    void acceptConnection(
        String serverName,
        NetworkChannel channel,
        ProtocolVersion protocolVersion);

}
