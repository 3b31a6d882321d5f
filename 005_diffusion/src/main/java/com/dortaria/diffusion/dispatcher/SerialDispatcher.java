package com.dortaria.diffusion.dispatcher;

import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * A dispatcher delegates to a thread pool (of N threads) to process events
 * in-order on a single thread.
 * <p>
 * Has reduced overheads compared to N size 1 dispatchers because it operates on
 * batches of events.
 * <p>
 * Callers put Runnables onto the dispatcher, and the dispatcher schedules a
 * Runnable task on the thread pool. This task then processes all currently
 * scheduled events before finishing. An incoming event leads to the scheduling
 * of another task if one is not currently scheduled.
 * <p>
 * The callers of task methods will not wait for the task to complete unless it
 * is blocked by a full queue.
 *
 */
@ThreadSafe
public final class SerialDispatcher implements Dispatcher<Runnable> {

    /**
     * Each buffer holds at most this many events. put blocks while the active buffer is full.
     */
    private static final Logger LOG = I18nLogger.getLogger(SerialDispatcher.class);
    private final Executor threadPool;
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition notFull = lock.newCondition();

    /**
     * The queue that new events are added to.
     */
    @GuardedBy("lock")
    private List<Runnable> queue;

    /**
     * Events buffer.
     */
    private final List<Runnable> q1;

    /**
     * Events buffer.
     */
    private final List<Runnable> q2;

    /**
     * The current state of this dispatcher.
     */
    @GuardedBy("lock")
    private State state = State.IDLE;

    /**
     * The runnable task that processes the current batch of events.
     */
    private final Runnable task = new Task();

    /**
     * Upper bound per buffer, not for the dispatcher as a whole. One batch may be running while
     * the other buffer fills to this size.
     */
    private final int capacity;

    /**
     * Create a dispatcher delegating to an executor.
     *
     * @param threadPool the thread pool to delegate tasks to.
     * @param capacity the capacity of the event queues.
     */
    public SerialDispatcher(Executor threadPool, int capacity) {
        this.threadPool = threadPool;
        this.capacity = capacity;
        q1 = new ArrayList<>(capacity);
        q2 = new ArrayList<>(capacity);
        queue = q1;
    }

    @Override
    public void put(Runnable event) {
        ReentrantLock l = lock;
        try {
            l.lockInterruptibly();
            try {
                State s;
                for (;;) {
                    s = state;
                    // A stopped dispatcher never blocks a caller. Otherwise the caller waits until
                    // the running task swaps in the empty buffer.
                    if (s == State.STOPPED || queue.size() != capacity) {
                        break;
                    }
                    notFull.await();
                }

                // After close the event is logged and dropped, never queued.
                if (s == State.STOPPED) {
                    LOG.warn("EVENTS_UNABLE_TO_SUBMIT_EVENT", event, this);
                }
                else {
                    add(event);
                }
            }
            finally {
                l.unlock();
            }
        }
        catch (InterruptedException e) {
            throw new DiffusionInterruptedException(e);
        }
    }

    /**
     * Add an event. Caller must hold the lock.
     *
     * @param event the event.
     */
    @SuppressWarnings("PMD.AvoidLiteralsInIfCondition")
    private void add(Runnable event) {
        assert lock.isHeldByCurrentThread();

        queue.add(event);
        // Only the first event after IDLE schedules the task. Later events join the queue that the
        // running task will pick up at its next swap.
        if (state == State.IDLE) {
            LOG.trace("{}: scheduling", this);
            state = State.SCHEDULED;
            try {
                threadPool.execute(task);
            }
            catch (RejectedExecutionException e) {
                LOG.warn("EVENTS_UNABLE_TO_SUBMIT_EVENT", event, this, e);
                // Going back to IDLE lets the next put try scheduling again. The rejected event
                // stays queued, so it runs with that later batch.
                state = State.IDLE;
                throw e;
            }
        }
    }

    /**
     * Close the dispatcher. No task scheduled before this has completed may
     * attempt to get or put further tasks.
     */
    public void close() {
        ReentrantLock l = lock;
        l.lock();
        try {
            state = State.STOPPED;
            notFull.signalAll();
            LOG.trace("{}: stopped", this);
        }
        finally {
            l.unlock();
        }
    }

    /**
     * IDLE to SCHEDULED in add, SCHEDULED to IDLE in the task, and any state to STOPPED in close.
     * STOPPED is never left.
     */
    private enum State {
        IDLE,
        SCHEDULED,
        STOPPED
    }

    /**
     * The runnable task that processes the current batch of events.
     */
    private final class Task implements Runnable {
        @Override
        public void run() {
            ReentrantLock l = lock;
            for (;;) {
                List<Runnable> batch;

                l.lock();
                try {
                    // Once stopped, pending events are discarded rather than run.
                    if (state == State.STOPPED) {
                        queue.clear();
                        return;
                    }

                    batch = queue;
                    // The task goes idle only here, under the lock. A concurrent put either adds
                    // before this check and is processed, or sees IDLE and schedules again.
                    if (batch.isEmpty()) {
                        state = State.IDLE;
                        LOG.trace("{}: idle", this);
                        return;
                    }
                    // Swap buffers so the batch can be run outside the lock while put fills the
                    // other buffer. Each buffer is touched by only one side at a time.
                    if (batch == q2) {
                        queue = q1;
                    }
                    else {
                        queue = q2;
                    }
                    // The new queue is empty because the previous batch was cleared, so every
                    // blocked caller may retry.
                    notFull.signalAll();
                }
                finally {
                    l.unlock();
                }

                if (LOG.isTraceEnabled()) {
                    LOG.trace("{}: processing {} events", this, batch.size());
                }
                for (Runnable event : batch) {
                    try {
                        event.run();
                    }
                    catch (Exception e) {
                        l.lock();
                        try {
                            if (state == State.STOPPED) {
                                return;
                            }
                            LOG.warn("EVENTS_EVENT_METHOD_EXCEPTION", SerialDispatcher.this, event, e);
                        }
                        finally {
                            l.unlock();
                        }
                    }
                    catch (Throwable e) {
                        close();
                        throw e;
                    }
                }
                // Must be empty before the next swap makes it the active queue again.
                batch.clear();
            }
        }
    }
}
