/*
 * Owns one Selector and a daemon thread that loops. Each pass it drains the queue of SelectorTask
 * requests posted by other threads, runs a non-blocking select, and passes each ready key to the
 * event handler; when neither produces work it backs off through the idle strategy. start must be
 * called first, since request drops tasks while the running flag is false. stop clears the flag,
 * waits about a second for the loop to end, then closes the selector and stops the thread. Tasks
 * and the handler share registeredKeysCount, which getKeyCount exposes.
 */
package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.lockfree.queues.BackOffIdleStrategy;
import com.dortaria.diffusion.lockfree.queues.BatchProcessor;
import com.dortaria.diffusion.lockfree.queues.IdleStrategy;
import com.dortaria.diffusion.lockfree.queues.ManyToOneConcurrentArrayQueue;
import com.dortaria.diffusion.logs.I18nUtils;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A selector thread.
 *
 */
public final class SelectorThread implements Runnable {

    /**
     * Logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(SelectorThread.class);

    /**
     * Idle strategy for when there's no work
     */
    private static final IdleStrategy IDLE = new BackOffIdleStrategy();
    /**
     * Queue for changes
     */
    private final ManyToOneConcurrentArrayQueue<SelectorTask> requestQueue;

    /**
     * Whether the selector loop should keep running
     */
    private volatile boolean continueRunning = false;
    /**
     * The calculated number of keys registered to the selector
     */
    private final SelectorKeyCounter registeredKeysCount = new SelectorKeyCounter();

    /**
     * Selector.
     */
    private volatile Selector selector;

    /**
     * Priority at which to run the selector.
     */
    private final int priority;

    /**
     * Name of thread
     */
    private final String name;

    /**
     * Thread
     */
    private Thread thread;

    /**
     * Nio event handler.
     */
    private final SelectorNioEventHandler nioEventHandler;

    /**
     * Constructor.
     *
     * @param name base name of the thread
     * @param priority thread priority
     * @param queueSize capacity of the request queue
     * @param nioEventHandler handler for selector events
     */
    public SelectorThread(final String name, final int priority, final int queueSize, final SelectorNioEventHandler nioEventHandler) {
        this.name = name + " Thread";
        this.priority = priority;
        // The capacity is fixed; when the queue is full, request spins with back-off until space
        // frees up.
        this.requestQueue = new ManyToOneConcurrentArrayQueue<>(queueSize);
        this.nioEventHandler = nioEventHandler;
    }

    /**
     * return the name
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Open the selector and start the selector thread.
     *
     * @throws IOException if the selector cannot be opened or the thread started
     */
    public final synchronized void start() throws IOException {
        // A second call skips opening and starting but still calls nioEventHandler.onStart.
        if (thread == null) {
            try {
                selector = Selector.open();
            } catch (Throwable ex) {
                throw new IOException("Unable to open a selector for " + this, ex);
            }

            // Start thread
            try {
                // The flag is set before the thread starts, so the loop's first check sees true
                // and requests posted straight after start are accepted.
                continueRunning = true;
                thread = new Thread(this, getName());
                thread.setPriority(priority);
                thread.setDaemon(true);
                thread.start();
            } catch (Throwable ex) {
                throw new IOException("Unable to start selector " + getName(), ex);
            }
        }
        nioEventHandler.onStart();
    }

    /**
     * Selector thread
     */
    @Override
    public final void run() {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Starting selector loop: " + getName());
        }
        final Selector loopSelector = selector;
        // If run is called without start, it returns before onLoopStart, so onLoopExit is not
        // called either.
        if (loopSelector == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Selector is null on selector loop start");
            }
            return;
        }
        final BatchProcessor<SelectorTask> taskRunner = new TaskProcessor(loopSelector, registeredKeysCount);
        nioEventHandler.onLoopStart(loopSelector);

        // Main loop
        try {
            int selectedKeysCount = 0;
            long processedRequests = 0;
            Set<SelectionKey> selectedKeys = null;
            int idleCounter = 0;
            // Requests are drained before selectNow, so registrations and interest changes they
            // make take effect in the same pass.
            while (continueRunning) {
                // Process queued requests
                processedRequests = requestQueue.drain(taskRunner);

                // Loop for data on selected interest ops
                selectedKeysCount = loopSelector.selectNow();
                if (selectedKeysCount > 0) {
                    idleCounter = 0;
                    selectedKeys = loopSelector.selectedKeys();
                    for (SelectionKey selectedKey : selectedKeys) {
                        nioEventHandler.processSelectionKey(loopSelector, registeredKeysCount, selectedKey);
                    }

                    // The Selector never removes keys from the selected set itself, so without
                    // this clear the same keys would be handled again on the next pass.
                    selectedKeys.clear();
                } else {
                    // Back-off only happens when a pass found no keys and ran no requests; any
                    // work resets idleCounter so the next idle period starts from the first step.
                    if (processedRequests != 0) {
                        idleCounter = 0;
                    } else {
                        idleCounter = IDLE.idle(idleCounter);
                    }
                }
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug("Selector loop finished in orderly fashion: " + getName());
            }
        } catch (Throwable ex) {
            if (LOG.isErrorEnabled()) {
                // At error level only the message is logged; the stack trace needs debug enabled.
                LOG.error(I18nUtils.getText("IO_NIO_SELECTOR_THREAD_FAILURE"), ex.getMessage());
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Exception stacktrace follows ..", ex);
                }
            }
        } finally {
            // Clearing the flag first makes request reject new work while shutdown proceeds.
            continueRunning = false;

            // Shutdown
            if (LOG.isDebugEnabled()) {
                LOG.debug("Calling selector close: " + getName());
            }
            try {
                // Closing the selector also deregisters every channel registered with it.
                loopSelector.close();
            } catch (IOException ex) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Selector thread failed to close selector", ex);
                }
            }

            // Empty queue
            if (LOG.isDebugEnabled()) {
                LOG.debug("Clearing queue: " + getName());
            }
            // Pending requests are discarded without being run.
            while (requestQueue.poll() != null) {
                // Do nothing
            }

            // Tell impl
            if (LOG.isDebugEnabled()) {
                LOG.debug("Calling onLoopExit: " + getName());
            }
            nioEventHandler.onLoopExit();

            // Exit
            if (LOG.isDebugEnabled()) {
                LOG.debug("Finished selector loop: " + getName());
            }
        }
    }

    /**
     * Request handling.
     *
     * @param request The selector task to schedule or run
     */
    public void request(final SelectorTask request) {
        // Check state
        if (!continueRunning) {
            // Requests made before start or after shutdown are dropped, with only a debug log.
            if (LOG.isDebugEnabled()) {
                LOG.debug("New task recieved by selector thread after shutdown:" + request);
            }
            return;
        }

        // On the selector thread the request runs inline. Queueing it instead could spin forever
        // on a full queue that only this thread drains.
        if (thread == Thread.currentThread()) {
            // Allow selector thread to process immediately
            request.run(selector, registeredKeysCount);
        } else {
            int idleCounter = 0;
            // offer returns false when the queue is full, so the caller retries with back-off
            // until it succeeds or the loop stops.
            while(!requestQueue.offer(request)) {
                if (!continueRunning) {
                    return;
                }
                idleCounter = IDLE.idle(idleCounter);
            };
        }
    }

    public int getKeyCount() {
        // This is the count kept by the tasks and the handler, not a query of the selector's key
        // set.
        return registeredKeysCount.get();
    }

    /**
     * Stop the selector thread.
     */
    public final synchronized void stop() {
        // Does nothing if the thread was never started or was already stopped.
        if (thread == null) {
            return;
        }

        if (LOG.isInfoEnabled()) {
            LOG.info(this + " Stopping");
        }

        // Loop request to stop
        continueRunning = false;

        // Join thread
        try {
            // When called from the selector thread itself, only the flag is cleared: the loop ends
            // after its current pass and onStop is not called.
            if (Thread.currentThread() != thread) {
                // tryJoin nulls the thread when it ends; otherwise the selector is closed and the
                // thread is stopped.
                if (!tryJoin() && thread.isAlive()) {
                    // Flag, close selector & stop thread
                    try {
                        selector.close();
                    } catch (IOException ex) {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Unable to close outbound selector", ex);
                        }
                    }
                    thread.stop();
                    thread = null;
                }
                // Called on every stop from another thread, whether the loop ended within the wait
                // or was forced.
                nioEventHandler.onStop();
            }
        } catch (Throwable t) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("Unable to stop selector", t);
            }
        }
    }

    /**
     * Joins in ten 100 ms slices, about one second in all. It returns true and clears the thread
     * once the thread has ended; on interrupt it restores the interrupt flag and returns false.
     */
    private boolean tryJoin() {
        try {
            // try waiting 1 second for the thread to end
            for (int i = 0; i < 10; i++) {
                thread.join(100L);
                if (!thread.isAlive()) {
                    thread = null;
                    return true;
                }
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        return false;
    }

    /**
     * Has the shutdown been requested.
     *
     * @return <code>true</code> if shutting down
     */
    public final boolean isStopping() {
        // True if the thread was never started or has been cleared, has ended, or has been asked
        // to stop.
        return thread == null || !thread.isAlive() || !continueRunning;
    }

    @Override
    public final String toString() {
        return getName();
    }

    /**
     * Runs each drained request on the selector thread with that loop's selector and counter.
     */
    private static final class TaskProcessor implements BatchProcessor<SelectorTask> {
        private final Selector loopSelector;
        private final SelectorKeyCounter registeredKeysCount;

        private TaskProcessor(final Selector loopSelector, final SelectorKeyCounter registeredKeysCount) {
            this.loopSelector = loopSelector;
            this.registeredKeysCount = registeredKeysCount;
        }

        @Override
        public void onEvent(final SelectorTask task, final boolean endOfBatch) {
            // An Exception from one request is logged and the drain carries on; an Error
            // propagates and ends the loop through run's outer catch.
            try {
                task.run(loopSelector, registeredKeysCount);
            } catch (Exception e) {
                if (LOG.isErrorEnabled()) {
                    LOG.error("Error while processing selector request", e);
                }
            }
        }
    }
}
