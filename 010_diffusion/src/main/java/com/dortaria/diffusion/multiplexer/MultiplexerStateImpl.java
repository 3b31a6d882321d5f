package com.dortaria.diffusion.multiplexer;

import java.util.ArrayDeque;
import java.util.Deque;

import net.jcip.annotations.NotThreadSafe;

/**
 * Holds the clients queued for processing in the multiplexer.
 */
@NotThreadSafe
@MultiplexerOnly
class MultiplexerStateImpl implements MultiplexerState {

    /**
     * The processing queue.
     */
    private final Deque<MultiplexerClientState> processingQueue;

    /**
     * Constructor.
     */
    /*package*/ MultiplexerStateImpl() {
        // An unsynchronised deque, so it must only be used from the multiplexer thread.
        this.processingQueue = new ArrayDeque<>();
    }

    /**
     * Registration is not tracked. Clients are only held while queued for processing.
     */
    @Override
    public void register(MultiplexerClientState ignored) {
    }

    @Override
    public void unregister(MultiplexerClientState ignored) {
    }

    /**
     * Poll a client for processing.
     *
     * @return the client to process.
     */
    /*package*/ MultiplexerClientState pollClientForProcessing() {
        // Returns null when no client is queued.
        return processingQueue.poll();
    }

    /**
     * @return true if have clients for processing.
     */
    /*package*/ boolean hasClientsForProcessing() {
        return !processingQueue.isEmpty();
    }

    @Override
    public final void queueForProcessing(MultiplexerClientState client) {
        // Added only when markForProcessing returns true, so its result decides whether a repeated
        // call adds another entry.
        if (client.markForProcessing()) {
            processingQueue.add(client);
        }
    }
}
