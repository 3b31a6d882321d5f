package com.dortaria.diffusion.io.proxy;

import java.net.InetSocketAddress;

/**
 * The information for the transport.
 */
public interface TransportInfo {
    /**
     * The local address of the connection.
     *
     * @return the local connection address
     */
    InetSocketAddress getLocalAddress();

    /**
     * The address of the remote end of the connection.
     *
     * @return the remote connection address
     */
    InetSocketAddress getRemoteAddress();

    /**
     * Indicates whether the transport is connected.
     *
     * @return if the transport is connected.
     */
    boolean isConnected();
}
