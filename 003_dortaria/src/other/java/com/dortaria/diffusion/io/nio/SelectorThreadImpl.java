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
 * Thread that runs selectors.
 */
@ThreadSafe
final class SelectorThreadImpl implements SelectorThread {

    private static final Logger LOG = LoggerFactory.getLogger(SelectorThreadImpl.class);

    /**
     * Shared by every selector thread; the back-off progress lives in the counter each caller
     * passes in and gets back.
     */
    private static final IdleStrategy IDLE = new BackOffIdleStrategy();

    private final String name;
    private final int priority;

    private final int queueSize;

    private final SelectorThread.EventHandler eventHandler;

    /* Indicates state with respect to the thread */
    private final AtomicReference<InternalState> state = new AtomicReference<>(InternalState.STOPPED);

    /**
     * Thread used for processing.
     * <p>
     * Null if the selector thread has not been started.
     */
    private volatile TheThread thread;

    SelectorThreadImpl(String name,
                   int priority,
                   int queueSize,
                   SelectorThread.EventHandler eventHandler) {
        this.queueSize = queueSize;
        // The " Thread" suffix names the thread and is also what toString returns.
        this.name = name + " Thread";
        this.eventHandler = eventHandler;
        this.priority = priority;
    }

    /**
     * Start the thread.
     */
    @Override
    public void start() {        
        // Only a STOPPED instance creates a thread, so a repeated start while starting or running
        // does nothing. RUNNING is reached only inside run.
        if (changeState(InternalState.STOPPED, InternalState.STARTING)) {
            try {
                thread = new TheThread();
            } catch (RuntimeException e) {
                changeState(InternalState.STARTING, InternalState.STOPPED);
                throw e;
            }
            thread.start();
        }
    }

    /**
     * Stop the thread; must be started before can be restarted.
     */
    @Override
    public void stop() {
        LOG.info("{}: stopping", this);
        // Read the volatile field once, because run's finally block can null it at any time.
        TheThread t = thread;
        if (t != null) {
            t.requestStop();
        }
    }

    /**
     * @return boolean
     */
    @Override
    public boolean isRunning() {
        return state.get().equals(InternalState.RUNNING);
    }

    /**
     * Request an event on the thread.
     *
     * @param task the event
     */
    @Override
    public void request(SelectorTask task) {
        TheThread t = thread;
        // The field is null before the first start and again after the loop has exited.
        if (t == null) {
            // Presume that the thread will not resurrect; requests are expected
            // to be repeated to succeed
            LOG.debug("{}: ignoring request({}), state is {}", this, task, state);
        } else {
            t.request(task);
        }
    }

    /**
     * Get the number of keys under management by this selector.
     * @return count
     */
    @Override
    public int getKeyCount() {
        TheThread t = thread;
        // Reports 0 while no thread exists.
        return t != null ? t.keyCount() : 0;
    }

    /**
     * The thread running the selector loop and its request queue.
     */
    private final class TheThread extends Thread {

        /** The request queue. */
        private final MPSCArrayQueue<SelectorTask> requestQueue;

        /** The selector */
        private final Selector selector;

        TheThread() {
            super(name);
            // A daemon thread, so it does not keep the JVM alive.
            setDaemon(true);
            setPriority(priority);
            try {
                selector = Selector.open();
            } catch (IOException e) {
                UncheckedInterruptedException.ioException(e);
                throw new IllegalStateException("Could not open a selector", e);
            }

            requestQueue = new MPSCArrayQueue<>(queueSize);
        }

        /**
         * Process the selector thread.
         */
        @Override
        public void run() {
            // isRunning turns true only once the new thread has actually begun.
            SelectorThreadImpl.this.changeState(InternalState.STARTING, InternalState.RUNNING);

            final Selector loopSelector = selector;

            try {
                final BatchProcessor<SelectorTask> taskRunner = new BatchProcessor<SelectorTask>() {
                    @Override
                    public void onEvent(SelectorTask task, boolean endOfBatch) {
                        // Only RuntimeException is caught per task, so one failing task does not
                        // end the loop. Any other Throwable ends it through the outer catch.
                        try {
                            task.run(loopSelector);
                        } catch (RuntimeException e) {
                            if (LOG.isErrorEnabled()) {
                                LOG.error(I18nUtils.getText("IO_NIO_SELECTOR_TASK_FAILURE"),
                                    SelectorThreadImpl.this,
                                    e);
                            }
                        }
                    }
                };

                // The handler's start hook runs on this thread before any request or key is
                // handled.
                eventHandler.onSelectorStart(loopSelector);
                
                int idleCounter = 0;
                
                for (;;) {
                    
                    // Requests are drained first, so channels registered by these tasks are seen
                    // by the selectNow that follows.
                    final long processedRequests = requestQueue.drain(taskRunner);
                    
                    //Process selected keys
                    final int n = loopSelector.selectNow();
                    // selectNow never blocks. The loop polls and backs off through IDLE rather
                    // than sleeping in select, so queued requests need no wakeup.
                    if (n > 0) {
                        final Set<SelectionKey> selectedKeys = loopSelector.selectedKeys();
                        for (SelectionKey selectedKey : selectedKeys) {
                            notifyKeySelected(selectedKey);
                        }
                        // The selector never removes keys from the selected set itself. Without
                        // this, a handled key would be handled again on the next pass.
                        selectedKeys.clear();
                        idleCounter = 0;
                        // Ready keys reset the back-off, and the loop polls again at once.
                        continue;
                    }

                    if (processedRequests != 0) {
                        // We processed some requests. There *may* be more requests to process, but if
                        // not then the selector will be idle. Instead of idling, therefore, we assume
                        // that there is more work to be done and just jump back to the start of the loop.
                        idleCounter = 0;
                        continue;
                    }

                    // Back off only when the pass found neither ready keys nor requests.
                    idleCounter = IDLE.idle(idleCounter);
                }
            } catch (ClosedSelectorException e) {
                // Selector was closed; exit the loop quietly
            } catch (Throwable ex) {
                // Any other failure is logged and ends the loop; the thread is not restarted.
                if (LOG.isErrorEnabled()) {
                    LOG.error(I18nUtils.getText("IO_NIO_SELECTOR_THREAD_FAILURE"), ex.getMessage(), ex);
                }
            } finally {
                // Closing an already closed selector has no effect, so closing it again after
                // requestStop is harmless.
                SelectorThreadImpl.this.changeState(InternalState.RUNNING, InternalState.STOPPING);
                try {
                    loopSelector.close();
                } catch (IOException ex) {
                    LOG.debug("{}: failed to close selector", this, ex);
                }
                
                //Not (necessarily) running and no longer drawing attention to it
                thread = null;

                // Only after this can start succeed again, creating a fresh thread and selector.
                SelectorThreadImpl.this.changeState(InternalState.STOPPING, InternalState.STOPPED);

                LOG.debug("{}: calling onLoopExit", this);

                // The exit hook runs last, after the state is already STOPPED.
                eventHandler.onSelectorExit();
            }
        }

        private void notifyKeySelected(SelectionKey selectedKey) {
            // Keys that are cancelled or have a closed channel are skipped. A key can still be
            // cancelled during the handler, hence the catch.
            if (selectedKey.isValid()) {
                try {
                    eventHandler.onKeySelected(selectedKey);
                } catch (CancelledKeyException e) {
                    LOG.trace("Cancelled key", e);
                }
            }
        }

        /**
         * Register a task request.
         * @param task The task.
         */
        void request(SelectorTask task) {
            // On the loop thread the task runs at once, ahead of anything queued. Offering it
            // instead would spin forever on a full queue, because only this thread drains it.
            if (this == currentThread()) {
                task.run(selector);
            } else {
                int idleCounter = 0;
                // Spins with back-off while the queue is full. If the selector closes meanwhile,
                // the task is silently dropped.
                while(selector.isOpen() && !requestQueue.offer(task)) {
                    idleCounter = IDLE.idle(idleCounter);
                }            
            }
        }

        /**
         * Get the number of keys under management by our associated selector.
         *
         * @return count
         */
        int keyCount() {
            try {
                // Called from other threads; once the selector is closed the count is 0.
                return selector.keys().size();
            } catch (ClosedSelectorException e) {
                return 0;
            }
        }

        /**
         * Request a stop for the thread.
         */
        void requestStop() {
            // This can be called from the thread itself.
            // Ensure that the thread stops.
            try {
                // Closing the selector makes the loop's next selectNow throw
                // ClosedSelectorException, which ends the loop.
                selector.close();
            } catch (IOException ex) {
                LOG.info("{}: unable to close outbound selector", this, ex);
            }

            // If we are not *us*, then give the thread a chance to exit gracefully
            if (this != currentThread()) {
                // Waits up to 10 s, then interrupts and waits up to 10 s more, so a caller on
                // another thread can block for about 20 s.
                if (tryJoin()) return;
                interrupt();
                if (tryJoin()) return;
                
                LOG.error("{}: unable to stop thread", this);
            }
        }
        
        private boolean tryJoin() {
            try {
                join(10000L);
            } catch (InterruptedException ex) {
                // An interrupt of the waiting caller is rethrown unchecked.
                throw new UncheckedInterruptedException(ex);
            }
            return !isAlive();
        }
    }
    
    @Override
    public String toString() {
        return name;
    }
    
    /**
     * Possible internal states of the thread loop.
     */
    private enum InternalState {
        /**
         * Starting (during selector thread start procedure)
         */
        STARTING,
        /**
         * Running (when the selector lives and reads/writes)
         */
        RUNNING,
        /**
         * Stopping (in the process of stopping)
         */
        STOPPING,
        /**
         * Stopped (the selector loop has exited or was never started).
         */
        STOPPED,
        
    }
    
    private boolean changeState(InternalState previous, InternalState next) {
        // A transition happens only from the expected state. A mismatch is logged at debug and
        // returns false.
        if (!state.compareAndSet(previous, next)) {
            LOG.debug("{}: Failed to transition from {} to {}; currently {}", this, previous, next, state);
            return false;
        } else {
            LOG.debug("{}: {} -> {}", this, previous, next);
            return true;
        }
    }
}
