/*
 * Cancels the selector key held by a task, clears it from the task and decrements the
 * registered-key counter. If any step throws, the task is closed instead.
 */
package com.dortaria.diffusion.io.nio;

import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A task to unregister a connection from the selector
 *
 */
final class SelectorQueueRequestUnregister implements SelectorTask {

    /**
     * Logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(SelectorQueueRequestUnregister.class);

    /**
     * The associated task
     */
    private final NIOTask theTask;

    SelectorQueueRequestUnregister(NIOTask task) {
        theTask = task;
    }

    @Override
    public void run(Selector selector, SelectorKeyCounter counter) {
        try {
            SelectionKey selectionKey = theTask.getSelectionKey();
            // A null key means the task was never registered or was already unregistered, so a
            // repeated request leaves the counter unchanged.
            if (selectionKey != null) {
                selectionKey.cancel();
                // Clearing the key here is what makes a second unregister request a no-op rather
                // than a second decrement.
                theTask.setSelectionKey(null);
                if (counter != null) {
                    counter.dec();
                }
            }
        } catch (Throwable ex) {
            theTask.close();
            if (LOG.isTraceEnabled()) {
                LOG.trace("Task '{}' unregister failed", theTask, ex);
            }
        }
    }

    @Override
    public String toString() {
        return "Unregister : " + theTask;
    }

}
