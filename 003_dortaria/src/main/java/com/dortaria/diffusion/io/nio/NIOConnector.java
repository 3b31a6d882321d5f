package com.dortaria.diffusion.io.nio;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.channels.SocketChannel;

/**
 * Interface representing a NIO connector.
 *
 */
public interface NIOConnector
{
    /**
     * @return the name of the connector
     */
    String getName();

    /**
     * Start accepting connections.
     *
     * @throws IOException if the connector can't listen
     */
    void start() throws IOException;

    /**
     * Stop accepting connections.
     */
    void stop();

    /**
     * Check whether the connector ignores errors from an address.
     *
     * @param address the remote address to check.
     * @return true if the connector ignores errors from the address.
     */
    boolean ignoresErrorsFrom(InetAddress address);

    /**
     * Set up a newly accepted socket channel.
     *
     * @param socketChannel the accepted socket channel
     */
    void channelSetup(SocketChannel socketChannel);
}
