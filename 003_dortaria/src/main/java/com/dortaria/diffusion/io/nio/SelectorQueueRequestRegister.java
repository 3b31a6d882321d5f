/*
 * Registers an already-open connection for reads on this thread's selector, with an existing
 * NIOTask as the attachment. It stores the key on the task so it can be cancelled later and counts
 * it; on any failure it closes the task instead.
 */
package com.dortaria.diffusion.io.nio;

import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A task to register an existing connection with the selector
 *
 */
final class SelectorQueueRequestRegister implements SelectorTask {

    /**
     * Logger.
     */
    private  static final Logger LOG = LoggerFactory.getLogger(SelectorQueueRequestRegister.class);

    /**
     * The channel
     */
    private final SocketChannel theChannel;

    /**
     * The associated task
     */
    private final NIOTask theTask;

    SelectorQueueRequestRegister(SocketChannel channel, NIOTask task) {
        theChannel = channel;
        theTask = task;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run(Selector selector, SelectorKeyCounter counter) {
        try {
            // Required before register, which throws for a channel still in blocking mode.
            theChannel.configureBlocking(false);
            SelectionKey selectionKey = theChannel.register(selector, SelectionKey.OP_READ, theTask);
            theTask.setSelectionKey(selectionKey);
            if (counter != null) {
                counter.inc();
            }
        } catch (Throwable ex) {
            // On failure the task is closed and the error is logged only at trace level, so it is
            // invisible at normal log levels.
            theTask.close();
            if (LOG.isTraceEnabled()) {
                LOG.trace("Unable to process registration ", ex);
            }
        }
    }

    @Override
    public String toString() {
        return "Register : " + theChannel + " for " + theTask;
    }
}
