package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.APIProperties;
import com.dortaria.diffusion.api.Logs;
import com.dortaria.diffusion.io.nio.NIOException;
import com.dortaria.diffusion.io.nio.NIOTask;
import com.dortaria.diffusion.io.nio.NIOTaskHandler;
import com.dortaria.diffusion.io.nio.TCPAcceptor;
import com.dortaria.diffusion.io.nio.TCPClientAcceptor;

import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * A wrapper class that manages a set of acceptors that handle API client
 * socket connections, assigning connections to them in turn.
 *
 */


final class OutboundAcceptorsImpl {

    /**
     * The set of acceptors
     */
    private List<TCPClientAcceptor> theAcceptors = null;

    /**
     * The current index into the next acceptor that will handle a given
     * connection.
     */
    private int theAcceptorIndex = 0;

    /**
     * The number of acceptors, taken from {@link APIProperties}
     */
    private int theNumberOfAcceptors = 0;

    /**
     * Default constructor.
     */
    OutboundAcceptorsImpl() {
        // This count sets the modulo used for round-robin selection, even if fewer acceptors are
        // actually created below.
        theNumberOfAcceptors = APIProperties.getNumberOfAcceptors();
        // Create the acceptors
        theAcceptors = new ArrayList<>(theNumberOfAcceptors);
        // A failed creation is logged and skipped, so the list can hold fewer than
        // theNumberOfAcceptors entries.
        for (int i = 0; i < theNumberOfAcceptors; i++) {
            try {
                theAcceptors.add(new TCPClientAcceptor(
                        "APIAcceptor_" + i));
            } catch (Exception ex) {
                Logs.severe("Unable to create API acceptor", ex);
            }
        }

        theAcceptorIndex = 0;
        // Acceptors are started only after all are created. A failed start is logged, and that
        // acceptor stays in the list.
        for (TCPAcceptor acceptor : theAcceptors) {
            try {
                acceptor.start();
            } catch (Exception ex) {
                Logs.severe("Unable to start API acceptor", ex);
            }
        }
    }

    /**
     * Register an accepted API client socket connection.
     *
     * @param socketChannel
     *            the non blocking socket channel to register
     * @param taskHandler
     *            The task handler that will be called when the task is activated
     *
     * @return the {@link NIOTask} associated with this connection
     * @throws NIOException
     *             on error
     */
    synchronized NIOTask registerConnection(SocketChannel socketChannel,
            NIOTaskHandler taskHandler) throws NIOException {
        // The index is pre-incremented before use, so with 4 acceptors successive connections go
        // to 1, 2, 3, 0, 1 and so on.
        TCPClientAcceptor acceptor;

        // Increment the current acceptor, wrapping back to 0 after
        // theNumberOfAcceptors
        theAcceptorIndex = ++theAcceptorIndex % theNumberOfAcceptors;

        // Get the next acceptor and if its out of bounds then reset
        try {
            // The index can exceed the list size when some acceptors failed to be created. In that
            // case this connection falls back to acceptor 0.
            acceptor = theAcceptors.get(theAcceptorIndex);
        } catch (IndexOutOfBoundsException ex) {
            theAcceptorIndex = 0;
            acceptor = theAcceptors.get(theAcceptorIndex);
        }

        // The task is tied to the chosen acceptor, and then the channel is registered with that
        // same acceptor.
        NIOTask task = new NIOTask(acceptor, taskHandler);

        acceptor.register(socketChannel, task);

        return task;
    }

}
