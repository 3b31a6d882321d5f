package com.dortaria.diffusion.comms.connection;

import java.nio.channels.SocketChannel;

/**
 * Opens a connection to a server through a proxy.
 */
public interface ProxyConnector {

    /**
     * Ask the proxy for a tunnel to the server.
     *
     * @param host the host of the server
     * @param port the port of the server
     * @return a channel connected to the server through the proxy
     * @throws ConnectionException if the tunnel cannot be established
     */
    SocketChannel sendConnectRequest(String host, int port) throws ConnectionException;
}
