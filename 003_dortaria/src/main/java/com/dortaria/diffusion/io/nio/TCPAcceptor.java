package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.api.Logs;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.api.threads.ThreadPool;
import com.dortaria.diffusion.api.threads.ThreadService;
import com.dortaria.diffusion.io.InputOutputException;

import java.io.EOFException;
import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs a Selector loop waiting for read events on associated tasks
 * and dispatches reads to other threads.
 *
 */
public abstract class TCPAcceptor implements RunnableTask, SelectorQueueOwner {

    // Name of this connector thread
    private final String theName;

    // Selector for this acceptor
    private volatile Selector theSelector;

    // Queue for cross thread communication
    private SelectorQueue<SelectorQueueRequest> theRequestQueue;

    // Set to TRUE when the Acceptor should be running
    private final AtomicBoolean thisIsRunning = new AtomicBoolean(false);

    // Set to TRUE when the Acceptor should be stopped
    private final AtomicBoolean thisIsStopping = new AtomicBoolean(false);

    // Set by queue users, to wake up this selector
    private volatile boolean thisWasWokenByQueue = false;

    // Thread pool for inbound requests (read,close)
    private ThreadPool theInboundThreadPool;

    // Tasks registered with this acceptor
    private final Map<NIOTask, NIOTask> theTasks =
        new ConcurrentHashMap<NIOTask, NIOTask>();

    // Last time the tidy ran
    private long theLastTimeTidyRan = System.currentTimeMillis();

    /**
     * Create a new acceptor.
     *
     * @param name The name of this acceptor
     * @throws InputOutputException
     */
    public TCPAcceptor(
            String name) throws InputOutputException {
        // Initialise naming
        theName = name;
        // Construct the selector
        try {
            // The name is assigned first because the error message below relies on toString, which
            // includes it.
            theSelector = Selector.open();
        } catch (Throwable ex) {
            throw new InputOutputException("Unable to open a selector for "
                    + this, ex);
        }
        // Create the queue
        theRequestQueue = new SelectorQueue<SelectorQueueRequest>(this);
    }

    /**
     * Add a task to this acceptor.
     *
     * @param task
     */
    void addTask(NIOTask task) {
        // The map is keyed by the task itself and used as a set. When it is empty, stopIfPossible
        // may close this acceptor.
        theTasks.put(task, task);
        if (Logs.isFinestLogging()) {
            Logs.finest(task + " added to " + this);
        }
    }

    /**
     * A connection is being unregistered.
     *
     * @param task
     */
    void unregisterConnection(NIOTask task) {
        // A null task is ignored.
        if (task != null) {
            // The task leaves the map now, but its selector-side unregister runs later from the
            // queue. So stopIfPossible can see an empty map before that request has executed.
            theTasks.remove(task);
            theRequestQueue.offer(new SelectorQueueRequestUnregister(task));
            if (Logs.isFinestLogging()) {
                Logs.finest(task + " removed from " + this);
            }
        }
    }

    /**
     * Set the thread pool to use for handling inbound requests.
     *
     * @param inboundThreadPool this threadpool for inbound requests.
     */
    public final void setInboundThreadPool(ThreadPool inboundThreadPool) {
        // This must be set before the first readable key is dispatched.
        theInboundThreadPool = inboundThreadPool;
    }

    /**
     * Start this acceptor thread.
     *
     * @throws InputOutputException
     */
    public final void start() throws InputOutputException {
        // Only proceed if we can set the running flag to true
        if (thisIsRunning.compareAndSet(false, true)) {
            // Start running
            try {
                // The compareAndSet above ensures that only the first call to start creates a
                // thread.
                ThreadService.newThread(this, theName,
                        Thread.NORM_PRIORITY, true).start();
            } catch (Throwable ex) {
                throw new InputOutputException(
                        "Unable to start acceptor thread", ex);
            }
        }
    }

    /**
     * Get access to the in-queue for cross-thread communication.
     *
     * @return SelectorQueue
     */
    protected final SelectorQueue<SelectorQueueRequest> getRequestQueue() {
        return theRequestQueue;
    }

    /**
     * Get the Selector belonging to this acceptor.
     *
     * @return Selector for this acceptor.
     */
    final Selector getSelector() {
        return theSelector;
    }

    /**
     * Wake up the channel, this is performed by the node when
     * a new request has been added to the channels queue.
     */
    @Override
    public final void wakeUpSelector() {
        // Set before the wakeup, so a select that returns zero because of this call is not counted
        // as a spurious zero selection.
        thisWasWokenByQueue = true;
        theSelector.wakeup();
    }

    /**
     * Loop on select and dispatch operations based on
     * the content of the selection keys.
     */
    @Override
    public final void run() {

        // Logging
        Logs.fine(this + " Starting");

        // The last selection key examined
        SelectionKey firstSelectionKey = null;

        // Event mode receipt of selection keys
        int readyChannels = 0;

        // A count of the number of zero selections
        int zeroSelectionKeyCount = 0;

        try {

            // Main selector loop until the acceptor is flagged as closed
            while (thisIsRunning.get()) {

                // Maintenance of the selection key queue
                SelectorQueueRequest request;

                // Perform queue maintenance
                while ((request = theRequestQueue.poll()) != null) {
                    // Queued requests run on this thread before it blocks in select, so
                    // registrations, unregistrations and resumes are applied between selects. A
                    // failing request is logged, and the remaining ones still run.
                    try {
                        request.execute();
                    } catch (Exception ex) {
                        Logs.severe(this
                                + " - Unable to process queue request, maybe "
                                + "due to Selector recycle", ex);
                    }
                }

                // Block for selection keys signalling addition/removal
                readyChannels = theSelector.select();

                // Events have occurred
                if (readyChannels > 0) {

                    // Reset the zero count
                    zeroSelectionKeyCount = 0;

                    // Get the selector keys (event mode)
                    Iterator<SelectionKey> iterator =
                        theSelector.selectedKeys().iterator();
                    SelectionKey key;

                    // Loop over the keys dispatching read events
                    while (iterator.hasNext()) {
                        // Each key is removed after it is processed. The selector never clears its
                        // selected set itself, so a key left there would be handled again on the
                        // next pass.
                        key = iterator.next();
                        firstSelectionKey = key;
                        // Process the selection key
                        processSelectionKey(key);
                        // Remove it from the selection set
                        iterator.remove();
                    }

                // No keys to process
                } else if (thisWasWokenByQueue) {
                    // Reset the zero count
                    zeroSelectionKeyCount = 0;
                // Perform zero key selection handling
                } else {
                    // This uses a post-increment, so the comparison first holds on the 22nd
                    // consecutive zero select with no queue wakeup (21 > 20). Only then is the
                    // selector rebuilt.
                    if (zeroSelectionKeyCount++ > 20) {
                        // Get everything working again
                        recycleSelector();
                        // Reset the zero count
                        zeroSelectionKeyCount = 0;
                    }
                }

                // Run the tidy if necessary
                if (System.currentTimeMillis() - theLastTimeTidyRan > 1000) {
                    // Tidy runs at most about once a second. It is only checked after select
                    // returns, so a long block in select delays it.
                    theLastTimeTidyRan = System.currentTimeMillis();
                    tidy();
                }

                // Reset the thisWasWokenByQueue flag, this will be used to
                // determine if a zero select occurred whilst processing the
                // request queue.
                thisWasWokenByQueue = false;
            }

            // Non-error shutdown - closing
            Logs.fine(this + " Closed");

        } catch (Throwable ex) {
            // Detect problems on the throwable
            Logs.severe(this + " - Acceptor Failure - Closing", ex);
            // Acceptor has failed, can the system carry on without it?
            doFail();
        }
    }

    /**
     * Called on the tail of the thread loop. Subclasses can override
     * in order to execute logic which would typically executed on the
     * Selector loop thread
     */
    protected void tidy() {
    }

    /**
     * Handles changes to the state of the acceptor resulting from a
     * change in the handler for a NIOTask.
     *
     * @param task    The task whose handler changed.
     * @param handler The handler.
     */
    void handlerSwitched(NIOTask task, NIOTaskHandler handler) {
        // No op as default - intended for subclasses that override
    }

    /**
     * Processes a SelectionKey.
     *
     * @param selectionKey The SelectionKey.
     */
    private void processSelectionKey(SelectionKey selectionKey) {
        // Get the node(s) attached to this key
        NIOTask task = (NIOTask) selectionKey.attachment();

        // Return if the key is invalid
        if (!selectionKey.isValid()) {
            // A key with no attachment is only logged.
            Logs.fine("Invalid selection key found for " + task);
            if (task != null) {
                task.close(new EOFException("Invalid selection key found"));
            }
            return;
        }

        // Read interest is cleared before the task is handed to the pool, so the selector does not
        // report the same readiness again while a pool thread reads. resumeSelection restores it.
        // CancelledKeyException covers a key cancelled after the validity check.
        try {

            // Readable
            if (selectionKey.isReadable()) {
                // Suspend reads once a read request has been submitted
                // as it will be resumed once the message has been
                // processed or the buffer compacted
                selectionKey.interestOps(0);
                // All thread for manipulation of callbacks and message
                try {
                    // If the pool refuses the task, the task is closed with that cause.
                    theInboundThreadPool.execute(task);
                } catch (Throwable ex) {
                    task.close(ex);
                }
            }

        } catch (CancelledKeyException ignore) {
        }
    }

    /**
     * Notification to subclasses that this Acceptor has encountered a fatal
     * error and the subclasses response is expected.
     */
    protected abstract void doFail();

    /**
     * Recreate the selector - typical action in a zero select.
     *
     * @throws IOException
     */
    private void recycleSelector() throws IOException {

        // Give other threads and the system a chance to breathe
        Thread.yield();

        // Out with the old
        int copyCount = 0;
        // Only keys whose attachment is an NIOTask are carried over; any other key is dropped with
        // the old selector.
        Set<SelectionKey> keys = theSelector.keys();
        int keySize = keys.size();
        Selector selector = Selector.open();

        // In with the new
        for (SelectionKey key : keys) {

            // Get and check the node(s)
            if (key.attachment() instanceof NIOTask) {
                NIOTask task = (NIOTask) key.attachment();
                // Only re-register if the connection is still open
                if (key.isValid()) {
                    NIOBufferedChannel channel = task.getChannel();
                    if (channel != null) {
                        // Only re-register if the connection is still up
                        if (channel.getSocketChannel().isConnected()) {
                            try {
                                // The old interest ops are copied, so a key paused at 0 stays
                                // paused on the new selector. The task's stored key is replaced so
                                // that later operations target the new selector.
                                task.setSelectionKey(
                                    channel.register(selector,
                                            key.interestOps(), task));
                                // The counter records how many keys survived, for the log line
                                // below.
                                copyCount++;
                            } catch (Throwable ex) {
                                task.close(new DiffusionException(
                                            "Error recycling selector", ex));
                            }
                        } else {
                            task.close(new DiffusionException(
                                        "Task socket is not connected"));

                        }
                    } else {
                        task.close(new DiffusionException(
                                "Task has no channel"));
                    }
                } else {
                    task.close(new DiffusionException(
                                "Task has invalid selection key"));
                }
            }
        }

        if (Logs.isFinestLogging()) {
            Logs.finest(this + " - Recycling selector: "
                    + "Selector count : " + keySize + " retained " + copyCount);
        }

        // Close the old Selector
        try {
            // The old selector is closed only after every channel has been re-registered
            // elsewhere. Closing it deregisters the old keys. Failures are ignored because the new
            // selector is already populated.
            theSelector.close();
        } catch (Throwable ex) { /* Ignore */ }

        // Re-instate the new selector and leave with it
        // Carefully arranged to make it as thread safe as possible
        theSelector = selector;
        // The wakeup makes the next select return at once, so the loop drains the queue again
        // before blocking.
        theSelector.wakeup();
    }

    /**
     * Perform forced close of this acceptor.
     */
    public final void close() {
        // Log this as fine
        Logs.fine(this + " Closing");
        // Set this acceptor's flags to closed
        thisIsRunning.lazySet(false);
        // Clear the queue
        theRequestQueue.clear();
        // Unblock selectors
        try {
            // Closing the selector also releases a thread blocked in select.
            theSelector.close();
        } catch (Throwable ex) {
            Logs.warning(this + " Unable to close selector", ex);
        }
    }

    /**
     * Restart any reads that have been disabled.
     *
     * @param key to resume
     */
    public final void resumeSelection(SelectionKey key) {
        if (key != null) {
            // Resumption is queued so the interest ops are reset on the selector thread. A null
            // key is ignored.
            theRequestQueue.offer(new SelectorQueueRequestResume(key));
        }
    }

    /**
     * Sets the stopping flag and stops the acceptor if possible.
     * Typically invoked by a NIOTask that is stopping.
     */
    public final void requestStop() {
        // Only the first call sets the flag and attempts a stop. After that, only a direct call to
        // stopIfPossible can close the acceptor.
        if (thisIsStopping.compareAndSet(false, true)) {
            stopIfPossible();
        }
    }

    /**
     * Returns the stopping flag which will have been set if the NIOTasks
     * for this acceptor are stopping.
     *
     * @return boolean value of the flag.
     */
    public final boolean isStopping() {
        return thisIsStopping.get();
    }

    /**
     * Closes the acceptor if all of the NIOTasks for this acceptor
     * have been unregistered.
     */
    public final void stopIfPossible() {
        // If any task is still registered, nothing happens, and a later call must try again.
        if (theTasks.isEmpty()) {
            close();
        }
    }

    /**
     * Describe the object in a sensible format.
     *
     * @return A string representation of the acceptor.
     */
    @Override
    public final String toString() {
        return "Acceptor  '" + theName + "'";
    }
}
