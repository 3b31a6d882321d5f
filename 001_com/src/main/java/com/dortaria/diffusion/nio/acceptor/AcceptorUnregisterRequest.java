/*
 * Runs on the selector thread. It cancels the connection's key and clears the stored key, so
 * AcceptorTask.processBuffer later sees null and hands nothing over. With no key stored, a
 * repeated request does nothing.
 */
package com.dortaria.diffusion.nio.acceptor;

import com.dortaria.diffusion.nio.NIOConnection;

import java.nio.channels.SelectionKey;

final class AcceptorUnregisterRequest extends AcceptorRequest {

    private final NIOConnection theConnection;

    AcceptorUnregisterRequest(Acceptor acceptor, NIOConnection connection) {
        super(acceptor);
        theConnection = connection;
    }

    void execute() {
        try {
            final SelectionKey key = theConnection.getSelectionKey();
            if (key != null) {
                key.cancel();
                theConnection.setSelectionKey(null);
            }
        } catch (final Throwable ex) {
            getAcceptor().getLogger().warning(
                "Client " + theConnection + " unregister failed", ex);
        }
    }

    public String toString() {
        return "Unregister : " + theConnection;
    }

}
