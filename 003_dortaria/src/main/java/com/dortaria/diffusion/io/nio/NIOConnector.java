package com.dortaria.diffusion.io.nio;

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
     * @param socketChannel the accepted socket channel
     * @param closer
     * @return the channel handler
     */
    ReadChannelHandler createInitialHandler(
        SocketChannel socketChannel,
        ChannelCloser closer);

    /**
     * Check whether the connector ignores specific exceptions.
     *
     * @param exceptionMessage the exception message to check.
     * @return true if the connector ignores the exception message.
     */
    boolean ignoresErrorsFrom(String exceptionMessage);

    /**
     * Condition the socket options.
     *
     * @param socketChannel the socket.
     * @throws NIOException if the socket can't be conditioned.
     */
    void conditionSocket(SocketChannel socketChannel) throws NIOException;

    /**
     * Get the connection timeout.
     *
     * @return the connection timeout
     */
    long getConnectionTimeout();
}
