package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.ServerDetails;

import java.nio.channels.SocketChannel;

/**
 * Creates outbound socket channels.
 */
public interface SocketChannelFactory {

    /**
     * Creates a new connection to a server, directly or through the proxy of the server details.
     *
     * @param serverDetails the details of the server
     * @return a new connection to the server
     * @throws ConnectionException if no connection could be made
     */
    SocketChannel connect(ServerDetails serverDetails) throws ConnectionException;
}
