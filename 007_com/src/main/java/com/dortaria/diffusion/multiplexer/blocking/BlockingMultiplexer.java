package com.dortaria.diffusion.multiplexer.blocking;

import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.multiplexer.MultiplexerEvent;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.multiplexer.impl.AbstractMultiplexer;
import com.dortaria.diffusion.multiplexer.impl.MultiplexerRecorder;
import com.dortaria.diffusion.multiplexer.impl.MultiplexerStateImpl;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * A multiplexer that always blocks when looking for work.
 *
 */
final class BlockingMultiplexer extends AbstractMultiplexer<MultiplexerStateImpl> {
    private static final Logger LOG = I18nLogger.getLogger(BlockingMultiplexer.class);
    private final BlockingQueue<MultiplexerEvent<MultiplexerState>> eventQueue;
    private volatile boolean stopRequested;

    /**
     * Construct a multiplexer with the given state, queue size, and execution pool.
     *
     * @param multiplexerState the multiplexer state
     * @param qSize the capacity of the event queue
     * @param backgroundThreadPool the background thread pool
     */
    BlockingMultiplexer(MultiplexerStateImpl multiplexerState,
        int qSize,
        Executor backgroundThreadPool) {
        super(multiplexerState, backgroundThreadPool, true);
        this.eventQueue = new ArrayBlockingQueue<>(qSize);
    }

    @Override
    protected void enqueue(MultiplexerEvent<MultiplexerState> event) {
        // Non-blocking attempt first; the blocking path is only taken when the queue is full.
        final boolean queued = eventQueue.offer(event);
        if (queued) {
            return;
        }

        // While initialising, a full queue is an error rather than a reason to block the caller.
        if (isInitialising()) {
            LOG.error("MULTIPLEXER_OVERFLOW", this);
            throw new IllegalStateException("Multiplexer overflow");
        }

        // Block the caller to add and assume that once it returns, the event is in the queue.
        try {
            // Blocks until accepted.
            eventQueue.put(event);
        } catch (InterruptedException e) {
            throw new DiffusionInterruptedException(e);
        }
    }

    private void processEvents(MultiplexerRecorder recorder, long timeoutNanos) {
        // First poll is allowed to block up to the timeout
        MultiplexerEvent<MultiplexerState> event;
        try {
            event = eventQueue.poll(timeoutNanos, TimeUnit.NANOSECONDS);
        } catch (InterruptedException e) {
            throw new DiffusionInterruptedException(e);
        }
        // Called whether an event arrived or the poll timed out.
        recorder.updateTime();
        int count = 0;
        // Loop while events are available, stopping early if the multiplexer has been stopped.
        while (event != null) {
            processEvent(event);
            ++count;
            if (isStopped()) {
                // Stop is checked after every event, so events still queued are left unprocessed.
                throw new DiffusionInterruptedException();
            }
            // Poll returns null rapidly (timeout 0), if no events ready
            event = eventQueue.poll();
        }
        // Skipped when stopped, since the exception above leaves before this line.
        recorder.eventsProcessed(count);
    }

    @Override
    protected void runProcessing() {
        // At first, block on events indefinitely
        long timeoutNanos = Long.MAX_VALUE;
        MultiplexerStateImpl state = getMultiplexerState();
        MultiplexerRecorder recorder = state.getMultiplexerRecorder();
        // Only leaves via an exception, such as the one thrown when stopped.
        while (true) {
            recorder.startCycle();
            processEvents(recorder, timeoutNanos);
            // Get suggested poll timeout from the client
            timeoutNanos = TimeUnit.MILLISECONDS.toNanos(state.processClient());
            // If there's more work to do, block only briefly (if at all) before loop again.
            // If there's no more work to do in the client, block on events up to the time client
            // indicates should no more events arrive.
            recorder.endCycle(timeoutNanos > 0);
        }
    }

    @Override
    protected void drainAndCancel() {
        // Every event still queued is cancelled, none processed.
        MultiplexerEvent<MultiplexerState> element = eventQueue.poll();
        while (element != null) {
            cancelEvent(element);
            element = eventQueue.poll();
        }
    }

    int getEventQueueSize() {
        return eventQueue.size();
    }

    @Override
    public boolean isStopped() {
        return stopRequested;
    }

    @Override
    protected void requestStop() {
        stopRequested = true;
    }
}
