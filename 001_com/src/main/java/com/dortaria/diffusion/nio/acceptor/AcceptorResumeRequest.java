/*
 * Restores read interest on a key that the run loop cleared when it dispatched the connection, so
 * the selector reports the channel again.
 */
package com.dortaria.diffusion.nio.acceptor;

import java.nio.channels.SelectionKey;

final class AcceptorResumeRequest extends AcceptorRequest {

    private final SelectionKey theSelectionKey;

    AcceptorResumeRequest(Acceptor acceptor, SelectionKey key) {
        super(acceptor);
        theSelectionKey = key;
    }

    void execute() {
        // interestOps on an invalid key would throw CancelledKeyException.
        if (theSelectionKey.isValid()) {
        	theSelectionKey.interestOps(SelectionKey.OP_READ);
        }
    }

    public String toString() {
        return "Resume : " + theSelectionKey;
    }

}
