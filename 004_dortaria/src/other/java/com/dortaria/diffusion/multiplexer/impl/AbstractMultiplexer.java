package com.dortaria.diffusion.multiplexer.impl;

import com.dortaria.diffusion.exceptions.UncheckedInterruptedException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.multiplexer.MultiplexerClientState;
import com.dortaria.diffusion.multiplexer.MultiplexerEvent;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.util.concurrent.threads.UncaughtExceptionLogger;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * NON-THREADSAFE Base implementation of a {@link Multiplexer} including lifecycle methods, processing
 * {@link MultiplexerEvent}s and {@link MultiplexerClient}s.
 * <p>
 * Expects that lifecycle methods are the only methods which can be called directly outside the {@link Multiplexer}
 * thread until the {@link Multiplexer} is stopped.
 *
 * @param <T> the type of state used by the multiplexer and clients
 */
@NotThreadSafe
public abstract class AbstractMultiplexer<T extends MultiplexerStateImpl> implements Multiplexer {

  private static final Logger LOG = I18nLogger.getLogger(AbstractMultiplexer.class);
  /**
   * Atomic transitions on the volatile runState, so start and stop called from different threads
   * agree on one outcome.
   */
  private static final AtomicReferenceFieldUpdater<AbstractMultiplexer, RunState> STATE_UPDATER =
      AtomicReferenceFieldUpdater.newUpdater(AbstractMultiplexer.class, RunState.class, "runState");
  private final T multiplexerState;
  private final ScheduledExecutorService scheduler;
  private final MultiplexerRecorder multiplexerRecorder;
  /**
   * Created here but only started by start; as a daemon it does not keep the JVM alive.
   */
  private final Thread thread;

  private enum RunState {
    INITIAL, RUNNING, STOPPED;
  }

  /**
   * INITIAL until start. STOPPED is final and is set by stop or when the processing thread exits.
   */
  private volatile RunState runState = RunState.INITIAL;

  /**
   * Construct.
   *
   * @param multiplexerState        this multiplexer is associated with.
   * @param scheduler               used to run tasks outside the multiplexer thread
   * @param multiplexerRecorder     for recording stats
   */
  protected AbstractMultiplexer(T multiplexerState,
      ScheduledExecutorService scheduler,
      MultiplexerRecorder multiplexerRecorder) {

    this.multiplexerState = multiplexerState;
    this.scheduler = scheduler;
    this.multiplexerRecorder = multiplexerRecorder;

    thread = new Thread(new MultiplexerRunnable(), multiplexerState.getMultiplexerName());
    thread.setUncaughtExceptionHandler(new UncaughtExceptionLogger());
    thread.setDaemon(true);
  }

  /**
   * Start the {@link Multiplexer}, starting the thread for processing events and invocation of clients.
   */
  public final void start() {
    // Only the first start from INITIAL starts the thread. A second call, or a call after stop,
    // does nothing, since a thread cannot be started twice.
    synchronized (thread) {
      if (!casRunState(RunState.INITIAL, RunState.RUNNING)) {
        return;
      }
      thread.start();
    }
  }

  /**
   * Stop the multiplexer.
   */
  public final void stop() {
    // getAndSet reveals whether the thread was ever started, so only a running thread is joined.
    RunState previousState;
    synchronized (thread) {
      previousState = setRunState(RunState.STOPPED);
    }

    // interrupting the processing thread so that if it is blocked waiting for an event
    // it gets to exit.
    thread.interrupt();

    if (previousState == RunState.RUNNING) {
      // we were actually started
      try {
        // Joining ensures drainAndCancel has finished before the state is destroyed.
        thread.join();
      } catch (InterruptedException e) {
        throw new UncheckedInterruptedException(e);
      }
    }

    // Destroyed even if the multiplexer was never started.
    multiplexerState.destroy();
  }

  /**
   * Is the input state our state.
   *
   * @param state for the client sending data.
   * @return true if we own the state
   */
  @Override
  public final boolean isMyState(MultiplexerState state) {
    return state == multiplexerState;
  }

  @Override
  public final void dispatchInNonMultiplexerThread(Runnable runnable) {
    // Off the multiplexer thread the runnable runs inline. On it, work is handed to the scheduler
    // so it cannot stall processing. A rejected runnable is logged and dropped.
    if (!isMultiplexerThread()) {
      runnable.run();
    } else {
      try {
        scheduler.execute(runnable);
      } catch (RejectedExecutionException e) {
        LOG.error("MULTIPLEXER_EVENT_SCHEDULE_FAILURE", e);
      }
    }
  }

  /**
   * @return the multiplexer state.
   */
  protected final T getMultiplexerState() {
    return multiplexerState;
  }

  /**
   * @return the scheduler used.
   */
  protected final ScheduledExecutorService getScheduler() {
    return scheduler;
  }

  /**
   * Call the event handler on this event.
   *
   * @param event to handle
   */
  protected final void processEvent(MultiplexerEvent<MultiplexerState> event) {
    try {
      event.handleEvent(multiplexerState);
    } catch (UncheckedInterruptedException e) {
      throw e;
    } catch (Exception e) {
      LOG.error("MULTIPLEXER_EVENT_PROCESSOR_ERROR", e);
    }
  }

  /**
   * Call the event cancel on this event.
   *
   * @param event to cancel
   */
  protected static final void cancelEvent(MultiplexerEvent<MultiplexerState> event) {
    try {
      event.cancel();
    } catch (RuntimeException e) {
      LOG.error("MULTIPLEXER_EVENT_PROCESSOR_ERROR", e);
    }
  }

  /**
   * Process clients.
   *
   * @param recorder for recording stats.
   * @return the minimum 'wake up' time for a client.
   */
  protected final long processClient(MultiplexerRecorder recorder) {
    final T state = multiplexerState;
    // get the next client queued for processing, if any
    MultiplexerClientState client = state.pollClientForProcessing();
    final long now = recorder.getLastTime();
    // process client
    if (client != null) {
      // requiresProcessing clears the mark and is false once unregistered, so a client queued
      // twice is processed once per mark.
      if (client.requiresProcessing()) {
        try {
          client.process(state, now);
          recorder.clientsProcessed(1);
        } catch (RuntimeException e) {
          LOG.warn("MULTIPLEXER_ERROR_PROCESSING_CLIENT", client, e);
        }
      }
    }
    // Called even when no client was polled, so due timers still queue their clients. The result
    // bounds the caller's wait; 0 means work is ready.
    return state.queueDelayedClientsForProcessing(now);
  }

  /**
   * Run the multiplexer processing loop.
   *
   * @param multiplexerRecorder for recording stats
   */
  protected abstract void runProcessing(MultiplexerRecorder multiplexerRecorder);

  /**
   * Flush the event queue and cancel each event.
   */
  protected abstract void drainAndCancel();

  /**
   * @return true if the multiplexer is in a stopped state
   */
  protected final boolean isStopped() {
    return runState == RunState.STOPPED;
  }

  /**
   * @return true if the multiplexer is in an initialising state
   */
  protected final boolean isInitialising() {
    return runState == RunState.INITIAL;
  }

  /**
   * @return true if the caller is this multiplexer's thread
   */
  protected final boolean isMultiplexerThread() {
    return thread == Thread.currentThread();
  }

  final Thread getThread() {
    return thread;
  }

  private boolean casRunState(RunState expected, RunState nextState) {
    return STATE_UPDATER.compareAndSet(this, expected, nextState);
  }

  private RunState setRunState(RunState newState) {
    return STATE_UPDATER.getAndSet(this, newState);
  }

  @Override
  public final String toString() {
    return multiplexerState.getMultiplexerName();
  }

  /**
   * {@link Runnable} for processing the multiplexer.
   */
  private final class MultiplexerRunnable implements Runnable {
    @Override
    public void run() {
      LOG.info("MULTIPLEXER_STARTED", AbstractMultiplexer.this);
      try {
        runProcessing(multiplexerRecorder);
      } catch (UncheckedInterruptedException e) {
        // normal exit as we've been told to do so
        LOG.debug("Stopping due to interrrupt.", e);
      } finally {
        // STOPPED is set before draining so enqueueEvent cancels new events instead of queueing
        // them. This runs on every exit, including exceptions.
        setRunState(RunState.STOPPED);
        drainAndCancel();
      }
    }
  }
}
