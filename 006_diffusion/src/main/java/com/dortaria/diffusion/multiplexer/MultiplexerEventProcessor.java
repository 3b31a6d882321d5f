package com.dortaria.diffusion.multiplexer;

import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.multiplexer.events.MultiplexerEvent;
import com.dortaria.diffusion.util.queues.BatchProcessor;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Batch event processor for a multiplexer.
 *
 */
final class MultiplexerEventProcessor implements BatchProcessor<MultiplexerEvent>, Bucket<MultiplexerClient> {

    /** Logger. */
    private static final Logger LOG = LoggerFactory.getLogger(MultiplexerEventProcessor.class);

    /** the multiplexer this event applies to. */
    private final EventDrivenMultiplexer multiplexer;
    /** Identity map to ensure only distinct clients are added. */
    private final Map<MultiplexerClient, MultiplexerClient> clientsToProcessSet = new IdentityHashMap<>();
    /** Queue of clients to process. */
    private final Deque<MultiplexerClient> clientQueue = new ArrayDeque<>();

    /**
     * Constructor.
     *
     * @param theMultiplexer The multiplexer that this event processor is for.
     */
    public MultiplexerEventProcessor(final EventDrivenMultiplexer theMultiplexer) {
        this.multiplexer = theMultiplexer;
    }

    @Override
    public void onEvent(MultiplexerEvent event, boolean endOfBatch) {
        try {
            // Throwable is caught so that one failing event, even an Error, does not end the drain
            // or the run loop.
            event.handleEvent(multiplexer, this);
        } catch (Throwable e) {
            // Catch throwable so that a failing event does not stop the multiplexer.
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("MULTIPLEXER_EVENT_PROCESSOR_ERROR"), e);
            }
        }
    }

    /** @return The next client to process. */
    MultiplexerClient pollNextClient() {
        // The queue and the map always hold the same clients. On an empty queue, poll gives null
        // and remove(null) returns null.
        return clientsToProcessSet.remove(clientQueue.poll());
    }

    /** @return Whether there are more clients to process. */
    boolean hasMoreClients() {
        // The map and the queue change together, so an empty map means an empty queue.
        return !clientsToProcessSet.isEmpty();
    }

    @Override
    public void add(final MultiplexerClient client) {
        // put returns null only for a new identity key. A client already waiting keeps its first
        // position and is not queued twice.
        if (clientsToProcessSet.put(client, client) == null) {
            clientQueue.add(client);
        }
    }
}
