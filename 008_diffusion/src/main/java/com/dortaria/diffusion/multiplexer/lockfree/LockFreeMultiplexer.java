package com.dortaria.diffusion.multiplexer.lockfree;

import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.lockfree.utilities.BackOffIdleStrategy;
import com.dortaria.diffusion.multiplexer.MultiplexerEvent;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.multiplexer.impl.AbstractMultiplexer;
import com.dortaria.diffusion.multiplexer.impl.MultiplexerRecorder;
import com.dortaria.diffusion.multiplexer.impl.MultiplexerStateImpl;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.NotThreadSafe;

import org.jctools.queues.MpscArrayQueue;
import org.slf4j.Logger;

/**
 * A multiplexer that never blocks on a lock when looking for work. Events are
 * passed through a bounded many-to-one queue and the multiplexer thread backs
 * off (spin, yield, park) while there is nothing to do.
 *
 * @param <T> the type of state used by the multiplexer and clients
 */
@NotThreadSafe
public class LockFreeMultiplexer<T extends MultiplexerStateImpl> extends AbstractMultiplexer<T> {
    private static final Logger LOG = I18nLogger.getLogger(LockFreeMultiplexer.class);
    private final MpscArrayQueue<MultiplexerEvent<MultiplexerState>> eventQueue;
    private final BackOffIdleStrategy idleStrategy = new BackOffIdleStrategy();
    private final int maximumEventsPerCycle;
    private volatile boolean stopRequested;

    /**
     * Construct a multiplexer with the given state, queue size, and execution pool.
     *
     * @param multiplexerState the multiplexer state
     * @param qSize the capacity of the event queue
     * @param backgroundThreadPool the background thread pool
     * @param daemonThread if set to true the thread is created as a Daemon thread
     */
    public LockFreeMultiplexer(T multiplexerState,
        int qSize,
        Executor backgroundThreadPool,
        boolean daemonThread) {
        super(multiplexerState, backgroundThreadPool, daemonThread);
        this.eventQueue = new MpscArrayQueue<>(qSize);
        this.maximumEventsPerCycle = qSize;
    }

    @Override
    protected void enqueue(MultiplexerEvent<MultiplexerState> event) {
        if (eventQueue.offer(event)) {
            return;
        }

        // While initialising nothing drains the queue, so a full queue is an error rather than a
        // reason to wait.
        if (isInitialising()) {
            LOG.error("MULTIPLEXER_OVERFLOW", this);
            throw new IllegalStateException("Multiplexer overflow");
        }

        // Back off until the multiplexer thread makes room. An event offered after the
        // multiplexer stopped is cancelled rather than queued.
        int idleCounter = 0;
        while (!eventQueue.offer(event)) {
            if (isStopped()) {
                cancelEvent(event);
                return;
            }
            idleCounter = idleStrategy.idle(idleCounter);
        }
    }

    /**
     * Process the events waiting in the queue, at most one queue's worth per cycle so that
     * clients are processed between batches.
     *
     * @return the number of events processed
     */
    private int processEvents() {
        int count = 0;
        MultiplexerEvent<MultiplexerState> event;
        while (count < maximumEventsPerCycle && (event = eventQueue.relaxedPoll()) != null) {
            processEvent(event);
            ++count;
            if (isStopped()) {
                // Stop is checked after every event, so events still queued are left for
                // drainAndCancel.
                throw new DiffusionInterruptedException();
            }
        }
        return count;
    }

    @Override
    protected void runProcessing() {
        final T state = getMultiplexerState();
        final MultiplexerRecorder recorder = state.getMultiplexerRecorder();
        int idleCounter = 0;
        // Only leaves via an exception, such as the one thrown when stopped.
        while (true) {
            if (isStopped()) {
                throw new DiffusionInterruptedException();
            }
            recorder.startCycle();
            recorder.updateTime();
            final int events = processEvents();
            recorder.eventsProcessed(events);

            // The delay in milliseconds before a client needs processing, 0 if clients are waiting.
            final long clientDelay = state.processClient();
            final boolean idle = events == 0 && clientDelay > 0;
            final long delay = Math.min(clientDelay, postProcess(idle, recorder));
            recorder.endCycle(idle);

            if (idle && delay > 0) {
                idleCounter = idleStrategy.idle(idleCounter, toNanos(delay));
            }
            else {
                idleCounter = 0;
            }
        }
    }

    private static long toNanos(long millis) {
        return millis >= TimeUnit.NANOSECONDS.toMillis(Long.MAX_VALUE) ?
            Long.MAX_VALUE :
            TimeUnit.MILLISECONDS.toNanos(millis);
    }

    /**
     * Called at the end of each processing cycle, on the multiplexer thread.
     *
     * @param idle true if the cycle found no events and no client to process
     * @param recorder the recorder of the multiplexer
     * @return the longest time in milliseconds the multiplexer may wait before the next cycle,
     *         {@link Long#MAX_VALUE} if there is nothing pending
     */
    protected long postProcess(boolean idle, MultiplexerRecorder recorder) {
        return Long.MAX_VALUE;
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

    /**
     * @return the number of events waiting in the queue
     */
    public int getEventQueueSize() {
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
