/*
 * Sets an existing connection's key back to read interest so the selector reports it again.
 */
package com.dortaria.diffusion.io.nio;

import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

/**
 * Resume a connection
 *
 */
final class SelectorQueueRequestResume implements SelectorTask {

    /**
     * The SelectionKey for a connection to resume
     */
    private final SelectionKey theSelectionKey;

    SelectorQueueRequestResume(SelectionKey selectionKey) {
        theSelectionKey = selectionKey;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run(Selector selector, SelectorKeyCounter counter) {
        // A key that is cancelled or whose channel is closed would throw CancelledKeyException
        // from interestOps, so such keys are skipped silently.
        if (theSelectionKey.isValid()) {
            theSelectionKey.interestOps(SelectionKey.OP_READ);
        }
    }

    @Override
    public String toString() {
        return "Resume : " + theSelectionKey;
    }

}
