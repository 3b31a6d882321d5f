package com.dortaria.diffusion.nio.acceptor;

import com.dortaria.diffusion.nio.NIOConnection;

import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;

final class AcceptorRegisterRequest extends AcceptorRequest {

    private final NIOConnection theConnection;

    private final SelectableChannel theChannel;
    
    AcceptorRegisterRequest(Acceptor acceptor,
                            SelectableChannel channel,
                            NIOConnection connection) {
        super(acceptor);
        theChannel = channel;
        theConnection = connection;
    }
    /**
     * Runs on the selector thread. The channel must be non-blocking before register, otherwise
     * register throws. A failure is logged and the channel is closed, as the connection has no key.
     */
    void execute() {
        final Acceptor acceptor = getAcceptor();
        try {
            //Ensure the channel is non-blocking
            theChannel.configureBlocking(false);
            
            final SelectionKey key = theChannel.register(acceptor.getSelector(),
                                                         SelectionKey.OP_READ,
                                                         theConnection);
            theConnection.setSelectionKey(key);
        } catch (final Throwable ex) {
            acceptor.getLogger().warning(
                "Unable to process registration " + acceptor, ex);
            try {
                theChannel.close();
            } catch (final IOException closeEx) {
                acceptor.getLogger().warning(
                    "Unable to close channel " + theChannel, closeEx);
            }
        }
    }

    public String toString() {
        return "Register : " + theChannel + " for " + theConnection;
    }

}
