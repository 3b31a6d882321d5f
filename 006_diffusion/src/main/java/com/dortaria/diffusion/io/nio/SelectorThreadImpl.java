/*
 * Runs one daemon thread that owns a NIO Selector, polls it without blocking and hands each ready
 * key to an EventHandler. Other threads pass work in through request(), which puts SelectorTasks
 * on a bounded multi-producer queue that the loop drains before every poll, so selector operations
 * happen on the owning thread. An atomic state moves from STOPPED to STARTING, RUNNING, STOPPING
 * and back to STOPPED. The volatile thread field is set on start and cleared when the loop ends.
 * stop() closes the selector, which ends the loop, then waits for the thread to die.
 */
package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.exceptions.UncheckedInterruptedException;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.util.concurrent.BackOffIdleStrategy;
import com.dortaria.diffusion.util.concurrent.IdleStrategy;
import com.dortaria.diffusion.util.queues.BatchProcessor;
import com.dortaria.diffusion.util.queues.MPSCArrayQueue;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of {@link SelectorThread}.
 */
@ThreadSafe
final class SelectorThreadImpl implements SelectorThread {
    private static final Logger LOG = LoggerFactory
            .getLogger(SelectorThreadImpl.class);

    /**
     * Shared by every instance, both for back-off in the polling loop and for waiting on a full
     * request queue; the counter it returns is passed back in on the next call.
     */
    private static final IdleStrategy IDLE = new BackOffIdleStrategy();

    private final String name;
    private final int priority;
    /**
     * Capacity of each thread's request queue; when it is full, request() from another thread
     * spins until space frees or the selector closes.
     */
    private final int queueSize;
    private final AtomicReference<InternalState> state = new AtomicReference<>(
            InternalState.STOPPED);

    /**
     * Non-null only from start() until the loop ends; readers copy it to a local first because the
     * loop's finally block can null it at any moment.
     */
    private volatile TheThread thread;

    /**
     * States.
     */
    private static enum InternalState {
        STARTING, RUNNING, STOPPING, STOPPED
    }

    /**
     * Constructor
     * 
     * @param name
     * @param priority
     * @param queueSize
     */
    SelectorThreadImpl(String name, int priority, int queueSize) {
        this.queueSize = queueSize;
        this.name = name + " Thread";
        this.priority = priority;
    }

    @Override
    public void start(EventHandler eventHandler) {
        // Only a STOPPED instance starts; a call while starting, running or stopping does nothing.
        if (changeState(InternalState.STOPPED, InternalState.STARTING)) {
            try {
                thread = new TheThread(eventHandler);
            } catch (RuntimeException e) {
                // TheThread's constructor throws when the selector cannot be opened; going back to
                // STOPPED lets start() be called again.
                changeState(InternalState.STARTING, InternalState.STOPPED);
                throw e;
            }
            // The field is assigned before the thread starts, so request() calls made as soon as
            // it runs find it, and the loop's later clearing of the field is not overwritten.
            thread.start();
        }
    }

    @Override
    public void stop(long timeoutMillis) {
        LOG.info("{}: stopping", this);
        TheThread t = thread;
        if (t != null) {
            // With no thread, stop() only logs.
            t.requestStop(timeoutMillis);
        }
    }

    @Override
    public boolean isRunning() {
        return state.get().equals(InternalState.RUNNING);
    }

    @Override
    public void request(SelectorTask task) {
        TheThread t = thread;
        if (t == null) {
            // Before start or after the loop has ended, the task is dropped, not queued.
            LOG.debug(
                    "{}: ignoring request({}), state is {}",
                    this, task, state);
        } else {
            t.request(task);
        }
    }

    @Override
    public int getKeyCount() {
        TheThread t = thread;
        // Reports 0 when no thread exists.
        return t != null ? t.keyCount() : 0;
    }

    /**
     * Class encapsulating a thread that controls a selector.
     */
    private final class TheThread extends Thread {
        private final MPSCArrayQueue<SelectorTask> requestQueue;
        private final Selector selector;
        private final EventHandler eventHandler;

        TheThread(EventHandler eventHandler) {
            super(name);
            this.eventHandler = eventHandler;
            // A daemon thread does not keep the JVM alive.
            setDaemon(true);
            setPriority(priority);
            try {
                this.selector = Selector.open();
            } catch (IOException e) {
                UncheckedInterruptedException.ioException(e);

                throw new IllegalStateException(
                        "Could not open a selector", e);
            }
            this.requestQueue = new MPSCArrayQueue<>(
                    queueSize);
        }

        @Override
        public void run() {
            // The move to RUNNING happens on the new thread, so isRunning() stays false until the
            // loop begins.
            changeState(InternalState.STARTING, InternalState.RUNNING);
            Selector loopSelector = selector;
            try {
                BatchProcessor<SelectorTask> taskRunner =
                        new BatchProcessor<SelectorTask>() {
                            @Override
                            public void onEvent(
                                    SelectorTask task, boolean endOfBatch) {

                                try {
                                    // A failing task is logged and skipped so the rest of the
                                    // batch and the loop go on; Errors are not caught here and end
                                    // the loop through the outer catch.
                                    task.run(loopSelector);
                                } catch (RuntimeException e) {
                                    if (LOG.isErrorEnabled()) {
                                        LOG.error(
                                                I18nUtils
                                                        .getText("IO_NIO_SELECTOR_TASK_FAILURE"),
                                                SelectorThreadImpl.this, e);
                                    }
                                }
                            }
                        };

                LOG.trace(
                        "{}: Calling onSelectorStart() for handler {}",
                        this, eventHandler);
                // Runs on the selector thread before any task or key is handled.
                eventHandler.onSelectorStart(loopSelector);

                int idleCounter = 0;
                // There is no normal exit: the loop ends when selectNow throws
                // ClosedSelectorException after stop() closes the selector, or on any other
                // Throwable.
                while (true) {
                    // Runs all queued tasks first, so registrations requested since the last pass
                    // are in place before polling.
                    long processedRequests = requestQueue.drain(taskRunner);
                    if (loopSelector.selectNow() > 0) {
                        Set<SelectionKey> selectedKeys =
                                loopSelector.selectedKeys();
                        for (SelectionKey selectedKey : selectedKeys) {
                            notifyKeySelected(selectedKey);
                        }
                        // The Selector does not remove handled keys from the selected set; without
                        // this they would be reported again on the next pass.
                        selectedKeys.clear();
                        idleCounter = 0;
                    } else if (processedRequests != 0) {
                        idleCounter = 0;
                    } else {
                        // Backs off only when a pass found neither ready keys nor tasks; any work
                        // resets the counter so the next idle period starts from the shortest
                        // wait.
                        idleCounter = IDLE.idle(idleCounter);
                    }
                }
            } catch (ClosedSelectorException e) {
                // Ignore as this kills the selector anyway
            } catch (Throwable ex) {
                if (LOG.isErrorEnabled()) {
                    LOG.error(
                            I18nUtils.getText("IO_NIO_SELECTOR_THREAD_FAILURE"),
                            ex.getMessage(),
                            ex);
                }
            } finally {
                changeState(InternalState.RUNNING, InternalState.STOPPING);
                try {
                    loopSelector.close();
                } catch (IOException ex) {
                    LOG.debug(
                            "{}: failed to close selector",
                            this, ex);
                }

                // Once cleared, request() drops tasks and getKeyCount() returns 0, and a new
                // start() can assign a new thread after the state returns to STOPPED.
                thread = null;

                LOG.trace("{}: calling onSelectorExit for handler {}",
                        this, eventHandler);
                eventHandler.onSelectorExit();
                changeState(InternalState.STOPPING, InternalState.STOPPED);
            }
        }

        private void notifyKeySelected(SelectionKey selectedKey) {
            // Keys cancelled earlier in the same batch, for example by the handler, are skipped; a
            // CancelledKeyException from the handler is only traced.
            if (selectedKey.isValid()) {
                try {
                    eventHandler.onKeySelected(selectedKey);
                } catch (CancelledKeyException e) {
                    LOG.trace("Cancelled key", e);
                }
            }
        }

        void request(SelectorTask task) {
            // On the selector thread itself the task runs at once; queuing it would spin forever
            // on a full queue, since only this thread drains it.
            if (this == currentThread()) {
                task.run(selector);
            } else {
                int idleCounter = 0;
                // Spins while the queue is full; once the selector is closed the task is dropped.
                while (selector.isOpen() && !requestQueue.offer(task)) {
                    idleCounter = IDLE.idle(idleCounter);
                }
            }
        }

        int keyCount() {
            try {
                // keys() throws once the selector is closed, so a stopped thread reports 0.
                return selector.keys().size();
            } catch (ClosedSelectorException e) {
                return 0;
            }
        }

        void requestStop(long timeOutMillis) {
            try {
                // Closing makes the loop's next selectNow throw ClosedSelectorException, which
                // ends run().
                selector.close();
            } catch (IOException ex) {
                LOG.info(
                        "{}: unable to close outbound selector",
                        this, ex);
            }

            // Dont try joining if we are the current thread.
            if (currentThread() != this) {
                long halfTimeout = timeOutMillis / 2;
                // The timeout is split between a plain join and a join after interrupt: 5000 gives
                // 2500 and 2500, while 1 gives a first join of 10000 and a second join of 0, which
                // Thread.join treats as no limit.
                if (tryJoin(halfTimeout == 0 ? 10000 : halfTimeout)) {
                    return;
                }

                // Really mean it
                interrupt();

                if (tryJoin(halfTimeout)) {
                    return;
                }

                LOG.error("{}: unable to stop thread", this);
            }
        }

        private boolean tryJoin(long halfTimeout) {
            try {
                join(halfTimeout);
            } catch (InterruptedException e) {
                throw new UncheckedInterruptedException(e);
            }
            // join can return on timeout with the thread still alive, so success is judged by
            // isAlive().
            return !isAlive();
        }
    }

    @Override
    public String toString() {
        return name;
    }

    private boolean changeState(InternalState previous, InternalState next) {
        // Fails when another caller moved the state first, for example a second start(); the
        // caller gets false and the failure is logged at debug.
        if (!state.compareAndSet(previous, next)) {
            LOG.debug("{}: Failed to transition from {} to {}; currently {}",
                    this, previous, next, state);
            return false;
        }
        LOG.debug("{}: {} -> {}",
                this, previous, next);
        return true;
    }
}
