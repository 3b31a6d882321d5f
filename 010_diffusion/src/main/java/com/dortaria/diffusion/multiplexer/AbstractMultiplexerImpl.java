package com.dortaria.diffusion.multiplexer;

import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.exceptions.UncheckedInterruptedException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.util.concurrent.BackOffIdleStrategy;
import com.dortaria.diffusion.util.concurrent.IdleStrategy;
import com.dortaria.diffusion.util.concurrent.threads.UncaughtExceptionLogger;
import com.dortaria.diffusion.util.queues.BatchProcessor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import net.jcip.annotations.NotThreadSafe;

import org.jctools.queues.MpscArrayQueue;
import org.slf4j.Logger;

/**
 * Base multiplexer class, with the minimum needed to align with the {@link Multiplexer} interface.
 *
 * @param <T> the multiplexer state type.
 */
@NotThreadSafe
abstract class AbstractMultiplexerImpl<T extends MultiplexerStateImpl> implements Multiplexer, Runnable {

    private static final Logger LOG = I18nLogger.getLogger(AbstractMultiplexerImpl.class);

    private static final IdleStrategy WAIT = new BackOffIdleStrategy();

    /**
     * The states that the multiplexer thread moves through.
     */
    private enum State {
        /**
         * No thread.
         */
        INITIAL,

        /**
         * Thread started but not yet running.
         */
        STARTING,

        /**
         * Running normally.
         */
        RUNNING,

        /**
         * Exited the thread.
         */
        STOPPED
    }

    /**
     * The name of the thread.
     */
    private final String multiplexerName;
    private final ScheduledExecutorService scheduler;

    /**
     * The queue of events to be handled by the multiplexer thread.
     */
    private final MpscArrayQueue<MultiplexerEvent<MultiplexerState>> eventQueue;

    private final AbstractMultiplexerImpl<T>.MultiplexerEventProcessor multiplexerEventProcessor
        = new MultiplexerEventProcessor();
    private final T multiplexerState;

    private final AtomicReference<State> runState;

    /**
     * Set when the multiplexer is to shut down.
     */
    private volatile boolean stopped;

    /**
     * The latch to indicate when the thread has stopped.
     */
    private final CountDownLatch shutdownLatch;

    /**
     * The thread priority.
     */
    private final int threadPriority;

    /**
     * The thread for the multiplexer.
     */
    private volatile Thread thread;

    /**
     * The latency reporter.
     */
    private volatile MultiplexerLatencyReporter latencyReporter;

    /**
     * Constructor initializes all the components within the state.
     *
     * @param postProcessing the multiplexer state.
     * @param multiplexerName a name for the multiplexer.
     * @param qSize the size of the event queue.
     * @param scheduler the scheduler to use for background tasks.
     * @param threadPriority the thread priority.
     */
    public AbstractMultiplexerImpl(
        T postProcessing,
        String multiplexerName,
        int qSize,
        ScheduledExecutorService scheduler,
        int threadPriority) {

        this.runState = new AtomicReference<>(State.INITIAL);
        this.shutdownLatch = new CountDownLatch(1);
        this.latencyReporter = MultiplexerLatencyReporter.NULL_REPORTER;

        this.multiplexerState = postProcessing;
        this.multiplexerName = multiplexerName;
        this.eventQueue = new MpscArrayQueue<>(qSize);
        this.scheduler = scheduler;
        this.threadPriority = threadPriority;
    }


    public void setLatencyReporter(MultiplexerLatencyReporter latencyReporter) {
        this.latencyReporter = latencyReporter;
    }

    public String getName() {
        return multiplexerName;
    }

    public void start() {
        // Only the first call moves INITIAL to STARTING and creates the thread. Repeated calls, or
        // calls after stop, return without starting anything.
        if (!runState.compareAndSet(State.INITIAL, State.STARTING)) {
            return;
        }

        thread = new Thread(this, multiplexerName);
        thread.setPriority(threadPriority);
        thread.setUncaughtExceptionHandler(new UncaughtExceptionLogger());
        // A daemon thread, so a running multiplexer does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }


    public void stop() {
        // Marks the run state STOPPED before setting the flag. If the thread is still STARTING,
        // its compareAndSet to RUNNING then fails and it exits without processing anything.
        State previousState = runState.getAndSet(State.STOPPED);
        stopped = true;

        // Only waits when the loop was actually running. From INITIAL or STARTING there is nothing
        // to wait for, or the thread exits by itself.
        if (previousState == State.RUNNING) {
            try {
                // Released by the finally block in run, after queued events have been cancelled.
                shutdownLatch.await();
            } catch (InterruptedException e) {
                throw new UncheckedInterruptedException(e);
            }
        }
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public void run() {

        LOG.info("MULTIPLEXER_STARTED", this);

        try {
            // Fails if stop ran first. The finally block still clears the queue and releases the
            // latch.
            if (!runState.compareAndSet(State.STARTING, State.RUNNING)) {
                return;
            }

            MultiplexerClientState client;

            // Run the event processing until stopped.
            while (!stopped) {
                // Reset on each pass so the back-off starts again after any work is found.
                int idleCounter = 0;

                // Idle while there is nothing to do
                while (drain(multiplexerEventProcessor) == 0
                    && !multiplexerState.hasClientsForProcessing() && !stopped) {
                    idleCounter = idle(idleCounter);
                }

                // Checked before polling so no client is processed once stop is requested.
                if (stopped) {
                    break;
                }

                client = multiplexerState.pollClientForProcessing();
                // A queued client may no longer need processing by the time it is polled.
                if (client != null && client.requiresProcessing()) {
                    long processTime = System.currentTimeMillis();

                    // Latency is reported only for successful processing. A thrown exception
                    // counts as not processed.
                    if (processNextClient(client, processTime)) {
                        long latency = System.currentTimeMillis() - processTime;
                        latencyReporter.reportProcessingLatency(latency);
                    }
                }
            }
        } finally {
            // Nested so the latch is released and the state reset even if clearing throws. Setting
            // stopped makes later enqueueEvent calls cancel their events.
            try {
                clear();
            } finally {
                thread = null;
                runState.set(State.STOPPED);
                stopped = true;

                shutdownLatch.countDown();
            }
        }
    }

    private int idle(int idleCounter) {
        return WAIT.idle(idleCounter);
    }

    protected T getState() {
        return multiplexerState;
    }

    /**
     * Drain the queue of events, working with a batch processor.
     *
     * @param batchProcessor the batch processor to send events to.
     * @return the count of events handled.
     */
    protected long drain(BatchProcessor<MultiplexerEvent<MultiplexerState>> batchProcessor) {
        // Loops until poll returns null, so events added while draining are handled in the same
        // call.
        long counter = 0;
        MultiplexerEvent<MultiplexerState> element = eventQueue.poll();
        while (element != null) {
            ++counter;
            batchProcessor.onEvent(element, false);
            element = eventQueue.poll();
        }
        return counter;
    }

    /**
     * When the multiplexer shuts down, any events in the queue are cancelled.
     */
    @MultiplexerOnly
    private void clear() {
        // Each failing cancel is logged, so the remaining events are still cancelled.
        drain(new BatchProcessor<MultiplexerEvent<MultiplexerState>>() {
            @Override
            public void onEvent(MultiplexerEvent<MultiplexerState> event, boolean endOfBatch) {

                try {
                    event.cancel();
                } catch (RuntimeException e) {
                    LOG.error("MULTIPLEXER_EVENT_PROCESSOR_ERROR", e);
                }
            }
        });
    }

    /**
     * @return the size of the event queue.
     */
    public int getEventQueueSize() {
        return eventQueue.size();
    }

    /**
     * Process the next client.
     *
     * @param client the client to be processed.
     * @param now the time to use.
     * @return true if the client was processed.
     */
    private boolean processNextClient(MultiplexerClientState client, long now) {

        try {
            // Exceptions are logged rather than propagated, so one failing client does not end the
            // loop.
            return client.process(multiplexerState, now);
        } catch (RuntimeException e) {
            LOG.warn("MULTIPLEXER_ERROR_PROCESSING_CLIENT", client, e);
            return false;
        }
    }

    @Override
    public void enqueueEvent(MultiplexerEvent<?> event) {
        // This cast should be safe
        @SuppressWarnings("unchecked")
        MultiplexerEvent<MultiplexerState> stateEvent = (MultiplexerEvent<MultiplexerState>) event;

        // Once stopping, events are cancelled rather than left in a queue that may never be
        // drained again.
        if (stopped) {
            // cancel the event
            stateEvent.cancel();
            return;
        }

        if (eventQueue.offer(stateEvent)) {
            return;
        }

        // The queue is full and only this thread drains it, so waiting would never succeed. The
        // event is handled inline instead.
        if (isMultiplexerThread()) {
            multiplexerEventProcessor.onEvent(stateEvent, false);
            return;
        }

        // With no thread started, nothing drains the queue, so a full queue fails at once. From
        // STARTING or RUNNING the caller waits instead.
        if (runState.get() == State.INITIAL) {
            LOG.error("MULTIPLEXER_OVERFLOW", this);
            throw new IllegalStateException("Multiplexer overflow");
        } else {
            int idleCounter = 0;
            // Retries with back-off until there is room or stop is requested.
            while (true) {
                if (stopped) {
                    stateEvent.cancel();
                    return;
                }

                if (eventQueue.offer(stateEvent)) {
                    return;
                }

                // Logged only when the idle counter equals these exact values.
                if (idleCounter == 100) {
                    LOG.info("MULTIPLEXER_EVENT_DELAYED");
                }

                if (idleCounter == 1000) {
                    LOG.info("MULTIPLEXER_EVENT_MORE_DELAYED");
                }

                idleCounter = idle(idleCounter);
            }
        }
    }

    private boolean isMultiplexerThread() {
        return (thread == Thread.currentThread());
    }

    /**
     * Package visibility getter for multiplexer thread.
     *
     * @return the thread.
     */
    /*package*/ Thread getThread() {
        return thread;
    }

    @Override
    public boolean isMyState(MultiplexerState state) {
        return state == multiplexerState;
    }

    @Override
    public void scheduleBackgroundTask(Runnable runnable, long delay) {
        try {
            // The delay is in milliseconds. A rejected task is logged and never run.
            scheduler.schedule(runnable, delay, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            LOG.warn("MULTIPLEXER_EVENT_SCHEDULE_FAILURE", e);
        }
    }

    @Override
    public void dispatchInNonMultiplexerThread(final Runnable runnable) {
        // Off the multiplexer thread the runnable runs inline. On it, the runnable is passed to
        // the scheduler, and a rejected runnable is logged and dropped.
        if (!isMultiplexerThread()) {
            runnable.run();
        } else {
            try {
                scheduler.execute(runnable);
            } catch (RejectedExecutionException e) {
                LOG.warn("MULTIPLEXER_EVENT_SCHEDULE_FAILURE", e);
            }
        }
    }

    /**
     * Event processor for the multiplexer.
     */
    private final class MultiplexerEventProcessor
        implements BatchProcessor<MultiplexerEvent<MultiplexerState>> {

        @Override
        public void onEvent(MultiplexerEvent<MultiplexerState> event, boolean endOfBatch) {
            try {
                event.handleEvent(multiplexerState);
            } catch (RuntimeException | DiffusionException e) {
                LOG.error("MULTIPLEXER_EVENT_PROCESSOR_ERROR", e);
            }
        }
    }
}
