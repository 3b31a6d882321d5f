package com.dortaria.diffusion.multiplexer.impl;

import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.multiplexer.CancellableMultiplexerEvent;
import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.multiplexer.MultiplexerEvent;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.threads.CacheLinePrePadding;
import com.dortaria.diffusion.util.concurrent.threads.ThreadFactoryImpl;
import com.dortaria.diffusion.utils.ConfigurationUtils;
import org.picocontainer.Startable;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * Abstract Multiplexer implementation. This is work queue that includes a single dedicated thread to process the
 * events and clients added to the queue.
 *
 */
@NotThreadSafe
public abstract class AbstractMultiplexer<T extends MultiplexerStateImpl> extends CacheLinePrePadding
    implements Multiplexer, Startable {
    private static final Logger LOG = I18nLogger.getLogger(AbstractMultiplexer.class);
    /**
     * Defaults to 15 s = 15000 ms. The field is non-final so setShutdownTimeout can change it for
     * every multiplexer; stop reads it at each join.
     */
    private static long shutdownTimeout =
        ConfigurationUtils.getLongSystemProperty("diffusion.multiplexer.shutdown_timeout", TimeUnit.SECONDS.toMillis(15));

    private final T multiplexerState;
    private final Executor backgroundThreadPool;
    private final Thread thread;

    /**
     * @param multiplexerState
     *            the state to run the multiplexer with
     * @param backgroundThreadPool
     *            a pool on which non-multiplexer actions may be run
     * @param daemonThread
     *            if set to true the thread is created as a Daemon thread.
     */
    protected AbstractMultiplexer(T multiplexerState, Executor backgroundThreadPool, boolean daemonThread) {
        this.multiplexerState = multiplexerState;
        this.backgroundThreadPool = backgroundThreadPool;
        // The thread is created here but not started. isInitialising depends on it staying in
        // state NEW until start.
        this.thread = new ThreadFactoryImpl(multiplexerState.getMultiplexerName()).newThread(new MultiplexerRunnable());
        this.thread.setDaemon(daemonThread);
    }

    @Override
    public final void start() {
        // Thread.start throws on a second call, or after the thread has ended. That is swallowed,
        // so start runs the thread at most once and never restarts it.
        try {
            this.thread.start();
        } catch (IllegalThreadStateException e) {
            // Ignore as we can only start once, subsequent calls to start will do nothing.
        }
    }

    @Override
    public final void stop() {
        // The stop flag is set before the interrupt. When the thread wakes from park it already
        // sees the flag, and new events are cancelled rather than queued. The join is bounded by
        // shutdownTimeout.
        requestStop();

        thread.interrupt();
        try {
            thread.join(shutdownTimeout);
        } catch (InterruptedException e) {
            // If the caller is interrupted while waiting, this is rethrown unchecked and the
            // stuck-thread check below is skipped.
            throw new DiffusionInterruptedException(e);
        }

        // The thread outlived the timeout. Its stack is logged as the exception's trace, and stop
        // returns anyway.
        if (thread.isAlive()) {
            final Exception e = new StuckMultiplexer(thread.getStackTrace());
            LOG.error("MULTIPLEXER_FAILED_TO_STOP", this, e);
        }
    }

    @Override
    public final void enqueueEvent(MultiplexerEvent<?> event) {
        // because we don't care about the type at all
        // additional validation required in the processEvent for the specific type of the event
        @SuppressWarnings("unchecked")
        final MultiplexerEvent<MultiplexerState> stateEvent = (MultiplexerEvent<MultiplexerState>) event;

        // The stopped check comes first so late events are cancelled and never queued. On the
        // multiplexer thread an event runs inline, ahead of any events already queued.
        if (this.isStopped()) {
            // if this event can be cancelled (i.e. implements the CancellableMultiplexerEvent) then cancel it
            cancelEvent(stateEvent);
        } else if (isMultiplexerThread()) {
            processEvent(stateEvent);
        } else {
            enqueue(stateEvent);
        }
    }

    /**
     * Enqueue an event
     *
     * @param event
     */
    protected abstract void enqueue(MultiplexerEvent<MultiplexerState> event);

    @Override
    public void dispatchInNonMultiplexerThread(Runnable runnable) {
        // Only the multiplexer thread hands work to the pool. Any other caller runs the runnable
        // synchronously on its own thread.
        if (isMultiplexerThread()) {
            backgroundThreadPool.execute(runnable);
        } else {
            runnable.run();
        }
    }

    @Override
    public final boolean isMyState(MultiplexerState state) {
        return multiplexerState == state;
    }

    /**
     * @return the state supplied on construction
     */
    protected final T getMultiplexerState() {
        return multiplexerState;
    }

    /**
     * Update the state specific to handling and registering clients
     */
    protected void processEvent(MultiplexerEvent<MultiplexerState> event) {
        // An interrupt is rethrown so it ends runProcessing. Any other exception is only logged,
        // so one failing event does not end the thread.
        try {
            event.handleEvent(multiplexerState);
        } catch (DiffusionInterruptedException e) {
            throw e;
        } catch (Exception e) {
            handleEventProcessingException(e);
        }
    }

    /**
     * Cancel an event, that probably would have return false when it was posted to the multiplexer (been valid) but
     * will not execute on the multiplexer because it has been shutdown. Assuming it implements the appropriate marker
     * interface, it will be notified so that it can take appropriate clean up actions
     *
     * @param event
     */
    public final static void cancelEvent(MultiplexerEvent<?> event) {
        // Events that cannot be cancelled are dropped without notice. A failure in cancel is
        // logged so a drain can carry on with the rest.
        if (event instanceof CancellableMultiplexerEvent<?>) {
            final CancellableMultiplexerEvent<?> cancellableEvent = (CancellableMultiplexerEvent<?>) event;
            try {
                cancellableEvent.cancel();
            } catch (RuntimeException e) {
                LOG.error("MULTIPLEXER_EVENT_PROCESSOR_ERROR", e);
            }
        }
    }

    /**
     * Handle an exception raised processing an event
     *
     * @param e
     */
    protected void handleEventProcessingException(Exception e) {
        LOG.error("MULTIPLEXER_EVENT_PROCESSOR_ERROR", e);
    }

    /**
     * Run the processing thread
     */
    protected abstract void runProcessing();

    /**
     * Drain and cancel all events
     */
    protected abstract void drainAndCancel();

    /**
     * @return true if the multiplexer has been requested to stop
     */
    public abstract boolean isStopped();

    /**
     * Stop signal
     */
    protected abstract void requestStop();

    /**
     * @return true if the multiplexer has not started
     */
    protected final boolean isInitialising() {
        // Only true before start. After the thread ends its state is TERMINATED, so this is false.
        return this.thread.getState() == Thread.State.NEW;
    }

    /**
     * @return true if this thread is the multiplexer thread
     */
    protected final boolean isMultiplexerThread() {
        return this.thread == Thread.currentThread();
    }

    /**
     * This is a potentially dangerous method since we're leaking the thread, the only thing to call it with is join
     *
     * @return the multiplexer thread
     */
    protected final Thread getThread() {
        return this.thread;
    }

    @Override
    public final String toString() {
        return this.multiplexerState.getMultiplexerName();
    }

    private final class MultiplexerRunnable implements Runnable {
        @Override
        public void run() {
            LOG.debug("MULTIPLEXER_STARTED", AbstractMultiplexer.this);

            try {
                // The finally block also runs on a normal return or any other exception. Its order
                // matters: setting the stop flag makes enqueueEvent cancel instead of queue, the
                // drain cancels whatever is already queued, and the state is destroyed last, once
                // no event can reach it.
                runProcessing();
            } catch (DiffusionInterruptedException e) {
                LOG.debug("Stopping due to interrrupt.", e);
            } finally {
                // no further events should be queued once we get here
                // but it is possible that we stopped without doing a drain
                // set the variable to ensure this doesn't happen
                requestStop();

                drainAndCancel();

                multiplexerState.destroy();
            }
        }
    }

    /**
     * Carries the multiplexer thread's stack rather than the caller's, so the log shows where the
     * multiplexer is blocked.
     */
    private static class StuckMultiplexer extends Exception {
        StuckMultiplexer(StackTraceElement[] trace) {
            super("");
            this.setStackTrace(trace);
        }
    }

    static void setShutdownTimeout(long timeout) {
        shutdownTimeout = timeout;
    }
}
