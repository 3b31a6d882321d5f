package com.dortaria.diffusion.io.nio;

import java.nio.channels.SocketChannel;

/**
 * ====FOR INTERNAL USE ONLY - YOU SHOULD NEVER USE THIS CLASS====
 *
 * <p>
 * Acceptor Task Handler.
 * This is the first handler to handle input read from Tasks.
 * </p>
 *
 *
 */
public interface NIOTaskHandlerAcceptor extends NIOTaskHandler {

    /**
     * Initialise the task handler so that it can precess input read from the channel.
     *
     * @param channel SocketChannel on which the connection was received.
     * @param theListener Connector that owns the receiving socket.
     *
     * @throws NIOException If the handler can't be initialised.
     */
    public void initialise(SocketChannel channel, Connector theListener) throws NIOException;

}
