package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.api.threads.ThreadPool;
import com.dortaria.diffusion.io.InputOutputException;

import java.io.EOFException;
import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ====FOR INTERNAL USE ONLY - YOU SHOULD NEVER USE THIS CLASS====
 *
 * <p>
 * Select is called when there is input
 * to be read from registered connections.
 * </p>
 *
 */
public abstract class ReadSelector implements SelectorNioEventHandler {

    // == Constants =========================================================
	private static final Logger LOG = LoggerFactory.getLogger(ReadSelector.class);

    /**
     * 128 * 1024 = 131072, passed to SelectorThread as its queue size.
     */
    private static final int DEFAULT_QUEUE_SIZE = 128 * 1024;

    /**
     * An empty interest set keeps the key registered but stops it from being selected.
     */
    private static final int NO_OPS = 0;

    // == Parameters ========================================================

    private final ThreadPool inboundThreadPool;

    // == Fields ============================================================

    /** Map of all tasks set up with this acceptor. */
    private final Map<NIOTask, NIOTask> theTasks =
        new ConcurrentHashMap<NIOTask, NIOTask>();

    private final SelectorThread selectorThread;
    private final String name;

    // == Construction ======================================================

    /**
     * Create the acceptor.
     */
    public ReadSelector(final String connectorId, final ThreadPool threadPool) throws InputOutputException {
        //Create an acceptor for the connector:
        this.name = connectorId + " Selector";
        this.inboundThreadPool = threadPool;
        // The thread is created here but only started by start().
        this.selectorThread = new SelectorThread(connectorId, Thread.NORM_PRIORITY, DEFAULT_QUEUE_SIZE, this);
    }

    // == SelectorThread interface ========================================

    /**
     * Add a task to the list of tasks for this Acceptor thread.
     * @param task NIOTask created for this acceptor.
     */
    void addTask(NIOTask task) {
        // The map serves as a concurrent set. NIOTask does not override equals or hashCode, so
        // entries are keyed by identity.
        theTasks.put(task, task);

        if (LOG.isTraceEnabled()) {
            LOG.trace("'{}' added to '{}'", task, this);
        }
    }

    /**
     * Unregister a channel from this AcceptorThread.
     *
     * @param task The task closing and needs to be removed from the selection queue.
     */
    void unregisterConnection(NIOTask task) {
        // Removal from the map happens before the unregister request is queued, so stopIfPossible
        // can see no tasks while unregistration is still pending.
        if (task != null) {
            //Remove from the counter map.
            theTasks.remove(task);

            //Request that the connection is closed.
            request(new SelectorQueueRequestUnregister(task));

            if (LOG.isTraceEnabled()) {
                LOG.trace("'{}' removed from '{}:'", task, this);
            }
        }
    }


    // == Other Public methods ==============================================

    /**
     * Start the selector.
     *
     * @throws InputOutputException If the acceptor thread fails to start.
     */
    public final void start() throws InputOutputException {
        try {
            selectorThread.start();
        } catch (IOException e) {
            throw new InputOutputException("Failed to start Acceptor", e);
        }
    }

    /**
     * Request that an operation is performed.
     *
     * @param request the request to be processed
     */
    protected final void request(final SelectorTask request) {
        selectorThread.request(request);
    }

    /**
     * Inform the acceptor that the handler for a particular task has been
     * switched. This has no effect by default.
     *
     * @param task NIOTask thats handler is being switched.
     * @param handler NIOTaskHandler that was switched to.
     */
    void handlerSwitched(NIOTask task, NIOTaskHandler handler) {
    }

     // == SelectorThread helper methods =====================================

    /**
     * This is called when a SelectionKey has been selected.
     *
     * @param selector The Selector from which this SelectionKey was returned.
     * @param counter  The counter to decrement once the SelectionKey is
     *                 processed
     * @param selectionKey The selected SelectionKey.
     */
    @Override
    public final void processSelectionKey(Selector selector, SelectorKeyCounter counter, SelectionKey selectionKey) {
        // The attachment must be an NIOTask. Any other attachment type throws ClassCastException
        // here.
        final NIOTask task = (NIOTask) selectionKey.attachment();

        //We check that the selection key is still valid.
        //If the use port is unreachable we get a key that cannot
        //be used.  We just close the connection in this case
        if (!selectionKey.isValid()) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("Invalid selection key found for '{}'", task);
            }
            //TODO: Does this ever happen?
            if(task != null) {
              // On this path the counter is decremented before the task is closed. The readable
              // path does not decrement it in this method.
              counter.dec();
              task.close(new EOFException("Invalid selection key found"));
            }
            return;
        }

        // A key cancelled between the validity check and interestOps throws CancelledKeyException,
        // which is ignored.
        try {
            // Keys that are not readable are ignored.
            if (selectionKey.isReadable()) {
                //Disable READ interest so no further input is offered
                //until the thread has processed this input.
                selectionKey.interestOps(NO_OPS);

                try {
                    // Interest is cleared before the hand-off, so the key is not selected again
                    // while this task's run is pending. The task re-enables it through
                    // resumeSelection.
                    inboundThreadPool.execute(task);
                } catch (Throwable ex) {
                    // If the pool rejects the task, the task is closed, which also unregisters it.
                    task.close(ex);
                }
            }
        } catch (CancelledKeyException ignore) {
            //Not really a problem...
        }
     }

    /**
     * Stops the selector thread.
     */
    public final void close() {
        // This stops the thread even if tasks remain. stopIfPossible stops it only when none
        // remain.
        selectorThread.stop();
    }

    // == NIOTask helper methods =====================================

    /**
     * Re-enable interestOps on the SelectionKey for the currently bound
     * task handler.
     *
     * @param key The SelectionKey to resume
     */
    public final void resumeSelection(SelectionKey key) {
        if (key != null) {
            // The resume is queued as a request to the selector thread, not applied to the key
            // here.
            request(new SelectorQueueRequestResume(key));
        }
    }

    /**
     * Stop if the selector thread is stopping and no tasks remain.
     */
    public final void requestStop() {
        // This acts only once a stop has already been queued.
        if (selectorThread.isStopping()) {
            stopIfPossible();
        }
    }

    /**
     * @return true if the selector thread has queued a stop request
     */
    public final boolean isStopping() {
        return selectorThread.isStopping();
    }

    /**
     * Close the selector if no tasks remain.
     */
    public final void stopIfPossible() {
        if (theTasks.isEmpty()) {
            close();
        }
    }

    // == SelectorNioEventHandler methods ===================================

    @Override
    public void onStart() {
        // do nothing by default
    }

    @Override
    public void onLoopStart(Selector selector) {
        // do nothing by default
    }

    @Override
    public void onLoopExit() {
        // do nothing by default
    }

    @Override
    public void onStop() {
        // do nothing by default
    }

    // == Object methods ====================================================

    @Override
    public String toString() {
        return name;
    }
}
