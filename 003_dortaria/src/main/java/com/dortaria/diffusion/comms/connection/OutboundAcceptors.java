package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.io.nio.NIOException;
import com.dortaria.diffusion.io.nio.NIOTask;
import com.dortaria.diffusion.io.nio.NIOTaskHandler;

import java.nio.channels.SocketChannel;

/**
 * The entry point to the acceptors for TCP connections between the Diffusion server and an API client handler.
 *
 */


public final class OutboundAcceptors {

    /**
     * The maximum number of acceptors.
     */
    public static final int MAXIMUM_NUMBER_OF_ACCEPTORS = 1000;

    /**
     * The handle to the implementation of outbound acceptors.
     */
    private static OutboundAcceptorsImpl theInstance = new OutboundAcceptorsImpl();

    /**
     * Private constructor to prevent instantiation.
     */
    private OutboundAcceptors() {
    }

    /**
     * Register an API client connection.
     *
     * @param socketChannel
     *            The non blocking socket channel to read/write data
     * @param taskHandler
     *            The task handler that will be called when the task is activated
     *
     * @return the {@link NIOTask} associated with this connection
     * @throws NIOException
     *             on error
     *
     */
    public static NIOTask registerConnection(SocketChannel socketChannel,
            NIOTaskHandler taskHandler) throws NIOException {

        // The single implementation instance is created when this class is first loaded, so all
        // acceptors are created and started on first use.
        return theInstance.registerConnection(socketChannel, taskHandler);
    }

}
