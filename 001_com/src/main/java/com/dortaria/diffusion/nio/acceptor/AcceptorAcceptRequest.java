/*
 * Runs on the selector thread to turn an accepted SocketChannel into an AcceptorTask registered
 * for reads. On any failure the task leaves the connecting list and the channel is closed.
 */
package com.dortaria.diffusion.nio.acceptor;

import com.dortaria.diffusion.api.LogWriter;
import com.dortaria.diffusion.connection.NIOConnectionChannel;
import com.dortaria.diffusion.nio.NIOConnection;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

final class AcceptorAcceptRequest extends AcceptorRequest {

    private final SocketChannel theChannel;
    private SelectionKey theSelectionKey;

    AcceptorAcceptRequest(Acceptor acceptor, SocketChannel channel) {
        super(acceptor);
        theChannel = channel;
    }

    void execute() {
        final Acceptor acceptor = getAcceptor();
        NIOConnection connection = null;
        try {
            // For an SSL ClientAcceptor this also runs the handshake.
            final NIOConnectionChannel wrapper = acceptor.createConnectionChannel(theChannel);
            connection = new AcceptorTask(acceptor, wrapper);
            // initialise records the start time and makes the channel non-blocking; register would
            // throw for a blocking channel.
            connection.initialise();
            // If a later step throws, the catch removes it again; removal of a null connection is
            // ignored when channel creation itself failed.
            acceptor.addConnectingConnection(connection);
            // The task is the attachment, so the run loop passes it to the pool when the first
            // data is readable.
            theSelectionKey = theChannel.register(acceptor.getSelector(),
                                                  SelectionKey.OP_READ,
                                                  connection);
            connection.setSelectionKey(theSelectionKey);
        } catch (final Throwable ex) {
            acceptor.removeConnectingConnection(connection);
            final LogWriter logger = acceptor.getLogger();
            if (logger.isWarningLogging()) {
                logger.warning("Failed to accept connection for "
                            + acceptor, ex);
            }
            try {
                theChannel.close();
            } catch (IOException ignore) {
            }
        }
    }

    SocketChannel getSocketChanel() {
        return theChannel;
    }

    public String toString() {
        return "Accept : " + theChannel + ", Key=" + theSelectionKey;
    }


}
