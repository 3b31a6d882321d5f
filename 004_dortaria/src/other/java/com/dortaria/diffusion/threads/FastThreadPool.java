package com.dortaria.diffusion.threads;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.api.threads.ThreadPool;
import com.dortaria.diffusion.api.threads.ThreadPoolNotificationHandler;
import com.dortaria.diffusion.api.threads.ThreadPoolRejectionHandler;
import com.dortaria.diffusion.api.threads.ThreadService;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.util.concurrent.threads.UncaughtExceptionLogger;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import net.jcip.annotations.GuardedBy;

import org.slf4j.Logger;

/**
 * A fast, simple thread pool.
 */
final class FastThreadPool extends BaseThreadPool {
    private static final Logger LOG = I18nLogger.getLogger(FastThreadPool.class);

    //
    // Private constants.
    //

    private static final int MINIMUM_QUEUE_SIZE = 10;

    /**
     * Lock used for all main state
     */
    private final ReentrantLock theMainLock = new ReentrantLock();

    /**
     * Pool state
     */
    private volatile int thePoolSize;
    private final int theMaximumQueueSize;
    private final AtomicInteger theTaskCount = new AtomicInteger();
    private volatile int theLargestSize;

    /**
     * All workers
     */
    @GuardedBy("theMainLock")
    private final ArrayList<PoolWorker> theWorkers;

    /**
     * The queue for this thread pool
     */
    private final BlockingQueue<Runnable> theQueue;

    /**
     * The object used to generate unique worker thread names.
     */
    private final AtomicInteger theThreadNumber = new AtomicInteger();

    /**
     * true if this pool is accepting no more new requests.
     */
    private boolean thisIsClosing = false;

    /**
     * true if this pool is notifying handlers.
     */
    private boolean thisIsNotifying = false;

    /**
     * Upper queue size threshold (0 if not notifying).
     */
    private int theQueueUpperThreshold = 0;

    /**
     * Lower queue size threshold
     */
    private int theQueueLowerThreshold = 0;

    /**
     * Handler called if threshold is triggered.
     */
    private ThreadPoolNotificationHandler theNotificationHandler;
    /**
     * Whether we have notified an upper threshold (until a lower limit is reached we don't notify again).
     */
    private boolean thisHasNotifiedUpperQueueThreshold = false;

    /**
     * Create a thread pool with the specified parameters. A negative queue size gives an unbounded queue, otherwise
     * the queue is bounded to at least {@link #MINIMUM_QUEUE_SIZE}.
     *
     * @return A thread pool
     * @throws APIException
     *            if the pool parameters are invalid.
     */
    static FastThreadPool create(
        String name,
        int coreSize,
        int maxSize,
        int queueSize,
        long keepAliveTime) throws APIException {
        // A negative size selects an unbounded queue. The 0 passed as the maximum marks it as
        // unbounded: getQueueMaximumSize then reports Integer.MAX_VALUE, and
        // setNotificationHandler skips its upper-bound check.
        if (queueSize < 0) {
            return new FastThreadPool(name, coreSize, maxSize, 0, keepAliveTime, new LinkedBlockingQueue<Runnable>());
        }
        else {
            // A bounded queue never holds fewer than MINIMUM_QUEUE_SIZE slots. A size of 0 or 3
            // gives 10, and 50 stays 50, so 0 here still means bounded, not unbounded.
            int q = Math.max(queueSize, MINIMUM_QUEUE_SIZE);
            return new FastThreadPool(name, coreSize, maxSize, q, keepAliveTime, new ArrayBlockingQueue<Runnable>(q));
        }
    }

    //
    // Constructor.
    //

    /**
     * Construct a thread pool using the given queue.
     *
     * @param name
     *            the name of this thread pool.
     * @param coreSize
     *            the initial number of threads.
     * @param maxSize
     *            the maximum number of threads.
     * @param maxQueue
     *            the maximum size of the work queue, or 0 if unbounded.
     * @param keepAliveTime
     *            the idle time in milliseconds before a thread above the core size exits.
     * @param queue
     *            the work queue.
     * @throws APIException
     *            if the initial or maximum size is invalid.
     */
    FastThreadPool(String name, int coreSize, int maxSize, int maxQueue, long keepAliveTime, BlockingQueue<Runnable> queue) throws APIException {
        super(name, coreSize, maxSize, keepAliveTime);
        theMaximumQueueSize = maxQueue;
        theQueue = queue;
        // This is only an initial capacity. The list still grows if the maximum is raised later.
        theWorkers = new ArrayList<>(maxSize);
    }

    /**
     * Add a thread for the given running task
     *
     * @param firstTask
     *            the first task to run, or null.
     * @return false if the pool is already at its maximum size.
     */
    private boolean addThread(Runnable firstTask) {
        // The worker is built before taking the lock. It is dropped unused if the pool turns out
        // to be full.
        PoolWorker worker = new PoolWorker(firstTask);
        Thread thread;
        final ReentrantLock mainLock = theMainLock;
        mainLock.lock();
        try {
            // The size check and the increment below happen under the same lock as the decrement
            // in workerDone. This keeps concurrent callers from pushing the pool past its maximum.
            if (thePoolSize >= getMaximumSize()) {
                return false;
            }

            thread =
                new Thread(
                    worker,
                    "Diffusion: " + getName() + " Thread_" + theThreadNumber.incrementAndGet());
            thread.setUncaughtExceptionHandler(new UncaughtExceptionLogger());
            thread.setDaemon(true);
            // The thread is attached before the worker is put in theWorkers. Lock holders that
            // iterate the list, such as close and interruptIfIdle, therefore never see a null
            // thread.
            worker.theThread = thread;
            theWorkers.add(worker);
            if (++thePoolSize > theLargestSize) {
                theLargestSize = thePoolSize;
            }
        }
        finally {
            mainLock.unlock();
        }

        // This runs after the unlock here, but setCoreSize calls this method while already holding
        // theMainLock. ReentrantLock allows that, and in that case the start happens under the
        // outer lock.
        thread.start();
        return true;
    }

    private void execute(Runnable runnable) {
        if (!thisIsClosing) {
            // The count includes tasks that are later rejected. Tasks submitted after shutdown are
            // dropped silently: they are not counted and no rejection handler is called.
            theTaskCount.incrementAndGet();
            // Try to create a thread if under max with tasks waiting, under core size, or when none exist
            if (((thePoolSize < getMaximumSize() && theQueue.size() > 1) || thePoolSize < getCoreSize()
                || thePoolSize == 0) && addThread(runnable)) {
                // The task became the new thread's first task and never entered the queue. With
                // core 2, max 4, 2 threads and 2 tasks queued, a third thread is started for this
                // task. With only 1 task queued, this task is queued instead. If addThread fails
                // at the maximum, control falls through to the queue.
                return;
            }


            // Offer the task to the queue
            if (theQueue.offer(runnable)) {
                // thisIsNotifying is tested first because notifyUpperQueueThreshold synchronizes
                // on the handler, which is null while notification is off. With an upper threshold
                // of 100, the offer that makes the queue hold 100 notifies once, and no further
                // notice is sent until the lower threshold resets the flag.
                if (thisIsNotifying && !thisHasNotifiedUpperQueueThreshold && theQueue.size() >= theQueueUpperThreshold) {
                    notifyUpperQueueThreshold();
                }
            }
            else {
                // offer fails only when a bounded queue is full.
                rejected(runnable);
            }
        }
    }

    /**
     * Handle a rejected task
     *
     * @param runnable
     *            the rejected task.
     */
    private void rejected(final Runnable runnable) {
        // A shutdown can land between execute's check and this point. In that case the handler is
        // skipped, but the rejection notification below is still sent.
        if (!isClosed()) {
            RunnableTask runnableTaskAdapter;

            // Reuse RunnableTask rather then creating an adapter
            if (runnable instanceof RunnableTask) {
                runnableTaskAdapter = (RunnableTask) runnable;
            }
            // Otherwise, adapt it
            else {
                // toString is delegated so that log and error messages, such as the one built by
                // BlockRejectionPolicy, name the original task.
                runnableTaskAdapter = new RunnableTask() {

                    /**
                     * Delegate run calls
                     */
                    public void run() {
                        runnable.run();
                    }

                    /**
                     * Delegate toString calls
                     */
                    public String toString() {
                        return runnable.toString();
                    }
                };
            }

            try {
                getRejectionHandlerToUse().rejectedExecution(runnableTaskAdapter, this);
            }
            catch (APIException e) {
                // RejectedExecutionException is unchecked, so it reaches the submitter of execute.
                // The rejection notification below is then not sent.
                throw new RejectedExecutionException(e);
            }
        }

        // Unlike the upper threshold, every rejected task schedules its own notification.
        if (isNotifying()) {
            notifyRejectedExecution();
        }

    }

    //
    // API methods.
    //

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute(RunnableTask runnable) throws APIException {
        execute((Runnable) runnable);
    }

    //
    // Private methods.
    //

    /**
     * Notify threshold hit.
     */
    private void notifyUpperQueueThreshold() {
        // The flag is re-checked inside the handler's monitor, so concurrent submitters schedule
        // at most one upper notification. The flag is set only after scheduling succeeds, so a
        // failed schedule leaves it clear and a later submission retries.
        final ThreadPoolNotificationHandler handler = theNotificationHandler;
        if (handler == null) {
            return;
        }
        synchronized (handler) {
            if (!thisHasNotifiedUpperQueueThreshold) {
                try {
                    // The handler is handed to ThreadService rather than called on the submitting
                    // thread.
                    ThreadService.schedule(
                        new ThreadPoolNotifier(this, ThreadPoolNotifier.Type.QUEUE_UPPER_THRESHOLD, handler),
                        0,
                        TimeUnit.MILLISECONDS);
                    thisHasNotifiedUpperQueueThreshold = true;
                }
                catch (APIException ex) {
                    LOG.warn("THREADS_POOL_UPPER_LIMIT_NOTIFICATION_FAILED", this, ex);
                }
            }
        }
    }

    /**
     * Notify threshold not hit.
     */
    private void notifyLowerQueueThreshold() {
        // A lower notification is sent only after an upper one. Clearing the flag lets the next
        // upper crossing notify again.
        final ThreadPoolNotificationHandler handler = theNotificationHandler;
        if (handler == null) {
            return;
        }
        synchronized (handler) {
            if (thisHasNotifiedUpperQueueThreshold) {
                try {
                    ThreadService.schedule(
                        new ThreadPoolNotifier(this, ThreadPoolNotifier.Type.QUEUE_LOWER_THRESHOLD, handler),
                        0,
                        TimeUnit.MILLISECONDS);
                    thisHasNotifiedUpperQueueThreshold = false;
                }
                catch (APIException ex) {
                    LOG.warn("THREADS_POOL_LOWER_LIMIT_NOTIFICATION_FAILED", this, ex);
                }
            }
        }
    }

    /**
     * Notify rejected execution.
     */
    private void notifyRejectedExecution() {
        final ThreadPoolNotificationHandler handler = theNotificationHandler;
        if (handler == null) {
            return;
        }
        synchronized (handler) {
            try {
                ThreadService.schedule(
                    new ThreadPoolNotifier(this, ThreadPoolNotifier.Type.EXECUTION_REJECTED, handler),
                    0,
                    TimeUnit.MILLISECONDS);
            }
            catch (APIException ex) {
                LOG.warn("THREADS_POOL_REJECTION_NOTIFICATION_FAILED", this, ex);
            }
        }
    }

    /**
     * Returns the approximate number of threads that are actively executing tasks.
     *
     * @return the number of threads
     */
    @Override
    public int getActiveCount() {
        final ReentrantLock mainLock = theMainLock;
        mainLock.lock();
        try {
            int count = 0;
            for (PoolWorker worker : theWorkers) {
                // A worker holds its run lock only while running a task. The count can change as
                // soon as the lock is released.
                if (worker.isActive()) {
                    ++count;
                }
            }
            return count;
        }
        finally {
            mainLock.unlock();
        }
    }

    /**
     * Return the largest number of threads that have ever simultaneously been in the pool.
     *
     * @return the maximum size of the thread pool.
     */
    @Override
    public int getLargestSize() {
        return theLargestSize;
    }

    /**
     * Returns the current number of threads in the pool.
     *
     * @return the number of threads in the pool.
     */
    @Override
    public int getSize() {
        return thePoolSize;
    }

    /**
     * Returns the approximate number of tasks that are queued for execution.
     *
     * @return the number of queued tasks.
     */
    @Override
    public int getQueueSize() {
        return theQueue.size();
    }

    /**
     * Returns the hard limit on the queue size.
     *
     * @return the limit, or {@link Integer#MAX_VALUE} if unbounded.
     */
    @Override
    public int getQueueMaximumSize() {
        // 0 is the unbounded marker set by create.
        if (theMaximumQueueSize == 0) {
            return Integer.MAX_VALUE;
        }
        else {
            return theMaximumQueueSize;
        }
    }

    /**
     * Returns <code>true</code> if this pool notifies handlers of threshold situations.
     */
    @Override
    public boolean isNotifying() {
        return thisIsNotifying;
    }

    /**
     * Returns the upper limit threshold for this pool when notification is enabled.
     */
    @Override
    public int getQueueUpperThreshold() {
        return theQueueUpperThreshold;
    }

    /**
     * Returns the lower limit threshold for this pool when notification is enabled.
     */
    @Override
    public int getQueueLowerThreshold() {
        return theQueueLowerThreshold;
    }

    /**
     * Returns the number of tasks added to the pool.
     *
     * @return the total number of tasks added to the pool.
     */
    @Override
    public long getTaskCount() {
        return theTaskCount.get();
    }

    /**
     * Set the initial number of threads to keep in the pool. Increasing the core size causes new threads to be
     * spawned immediately (up to the maximum size); decreasing it interrupts idle threads.
     *
     * @param coreSize
     *            the new initial number of threads.
     */
    public void setCoreSize(int coreSize) {
        final ReentrantLock mainLock = theMainLock;
        mainLock.lock();
        try {
            super.setCoreSize(coreSize);
            int newCoreSize = getCoreSize();
            if (thePoolSize < newCoreSize) {
                // Threads added with no first task go straight to polling the queue. The loop
                // stops early once the maximum is reached.
                for (int i = thePoolSize; i < newCoreSize; ++i) {
                    if (!addThread(null)) {
                        // Max reached
                        break;
                    }
                }
            }
            else if (thePoolSize > newCoreSize) {
                // Every idle worker is interrupted, not only the surplus. An interrupted worker
                // leaves its loop and exits, so the pool can fall below the new core size until
                // later submissions add threads.
                for (PoolWorker worker : theWorkers) {
                    worker.interruptIfIdle();
                }
            }
        }
        finally {
            mainLock.unlock();
        }
    }

    /**
     * Set the maximum number of threads. If we have more threads than the new maximum then idle threads are
     * interrupted.
     *
     * @param maximumSize
     *            the new maximum number of threads.
     */
    public void setMaximumSize(int maximumSize) {
        final ReentrantLock mainLock = theMainLock;
        mainLock.lock();
        try {
            super.setMaximumSize(maximumSize);
            int max = getMaximumSize();
            if (thePoolSize > max) {
                for (PoolWorker worker : theWorkers) {
                    worker.interruptIfIdle();
                }
            }
        }
        finally {
            mainLock.unlock();
        }
    }

    /**
     * Set the handler to be called if the thread pool queue reaches some size. Passing in <code>null</code> clears the notification handler.
     *
     * @param handler
     *            The handler to notify.
     * @param lowerThreshold
     *            The lower queue size threshold.
     * @param upperThreshold
     *            The upper queue size threshold.
     * @throws APIException
     *             when the thresholds are invalid.
     */
    public void setNotificationHandler(
        ThreadPoolNotificationHandler handler,
        int lowerThreshold,
        int upperThreshold) throws APIException {
        // A null handler switches notification off and resets all threshold state. The threshold
        // arguments are then ignored.
        if (handler == null) {
            thisIsNotifying = false;
            theNotificationHandler = null;
            theQueueLowerThreshold = 0;
            theQueueUpperThreshold = 0;
            thisHasNotifiedUpperQueueThreshold = false;
        }
        else if (upperThreshold < 1) {
            throw new APIException("Thread Pool queue upper threshold (" + upperThreshold + ") is invalid");
        }
        else if (lowerThreshold < 0) {
            throw new APIException("Thread Pool queue lower threshold (" + lowerThreshold + ") is invalid");
        }
        else if (theMaximumQueueSize > 0 && upperThreshold > theMaximumQueueSize) {
            throw new APIException(
                "Thread Pool queue upper threshold (" + upperThreshold + ") can not be greater than maximum queue size ("
                    + theMaximumQueueSize + ")");
        }
        else if (lowerThreshold >= upperThreshold) {
            throw new APIException("Thread Pool queue lower threshold ("
                + lowerThreshold
                + ") must be less than upper threshold ("
                + upperThreshold
                + ")");
        }
        else {
            thisIsNotifying = true;
            theNotificationHandler = handler;
            theQueueLowerThreshold = lowerThreshold;
            theQueueUpperThreshold = upperThreshold;
            // A new handler starts with no upper notification outstanding.
            thisHasNotifiedUpperQueueThreshold = false;
        }
    }

    /**
     * Return the handler that is currently set for this thread pool or <code>null</code>.
     */
    @Override
    public ThreadPoolNotificationHandler getNotificationHandler() {
        return theNotificationHandler;
    }

    /**
     * Shutdown the thread pool. No new tasks are accepted and all worker threads are closed.
     */
    @Override
    public void shutdown() {
        final ReentrantLock mainLock = theMainLock;
        mainLock.lock();
        try {
            // execute reads this flag without the lock, so it stops accepting tasks from this
            // point. Tasks already queued are left unrun.
            thisIsClosing = true;
            for (PoolWorker worker : theWorkers) {
                worker.close();
            }
        }
        finally {
            mainLock.unlock();
        }
    }

    public boolean isClosed() {
        return thisIsClosing;
    }

    /**
     * Perform bookkeeping for a worker thread that is about to die.
     */
    private void workerDone(PoolWorker worker) {
        final ReentrantLock mainLock = theMainLock;
        mainLock.lock();
        try {
            // The decrement happens under the same lock as the check in addThread, so the size
            // stays in step with theWorkers.
            theWorkers.remove(worker);
            --thePoolSize;
        }
        finally {
            mainLock.unlock();
        }
    }

    /**
     * Class which represents a worker thread in the pool
     */
    private class PoolWorker implements Runnable {
        /**
         * A lock that is locked when the thread is running
         */
        private final ReentrantLock theRunLock = new ReentrantLock();

        /**
         * true if we're running
         */
        private boolean thisIsRunning = true;

        /**
         * The first task assigned to this worker
         */
        private Runnable theFirstTask;

        /**
         * The thread that this worker is running on
         */
        Thread theThread;

        /**
         * Create worker with given first task
         *
         * @param firstTask
         *            the first task to run, or null.
         */
        PoolWorker(Runnable firstTask) {
            theFirstTask = firstTask;
        }

        /**
         * Determine whether or not this thread is running
         *
         * @return true if this thread is running, false otherwise
         */
        boolean isActive() {
            return theRunLock.isLocked();
        }

        /**
         * Interrupt this thread if it is idle and it is not the current thread
         */
        void interruptIfIdle() {
            final ReentrantLock runLock = theRunLock;
            // tryLock succeeds only while the worker is not running a task, or when the caller
            // already holds this run lock. The second case happens when a task running on this
            // worker changes the pool size, and the thread check below stops the worker from
            // interrupting itself.
            if (runLock.tryLock()) {
                try {
                    if (theThread != Thread.currentThread()) {
                        theThread.interrupt();
                    }
                }
                finally {
                    runLock.unlock();
                }
            }
        }

        /**
         * Close the pool worker
         */
        void close() {
            thisIsRunning = false;
            // This interrupts a worker even while it runs a task.
            theThread.interrupt();
        }

        /**
         * Thread run method
         */
        public void run() {
            Runnable runnable = theFirstTask;
            // Clearing the field stops the worker from keeping a reference to a task it has
            // finished.
            theFirstTask = null;
            while (thisIsRunning) {
                if (runnable == null) {
                    try {
                        // Poll for tasks during the keep-alive time
                        runnable = theQueue.poll(getKeepAlive(), TimeUnit.MILLISECONDS);

                        // If we timed-out, exit if pool size is > core size
                        if (runnable == null) {

                            // Exit this thread
                            final ReentrantLock mainLock = theMainLock;
                            mainLock.lock();
                            try {
                                if (thePoolSize > getCoreSize() && theQueue.isEmpty()) {
                                    // Returning skips the workerDone call at the end, so the
                                    // bookkeeping is done here. With a keep-alive of 0, poll does
                                    // not wait, and threads above the core size exit as soon as
                                    // the queue is empty.
                                    workerDone(this);
                                    return;
                                }
                            }
                            finally {
                                mainLock.unlock();
                            }

                            // Otherwise, block on the queue. Core threads wait indefinitely.
                            // Only an interrupt ends this wait.
                            runnable = theQueue.take();

                        }
                    }
                    catch (InterruptedException x) {
                        // An interrupt, from close or a size change, ends this worker with no task
                        // in hand.
                        thisIsRunning = false;
                    }

                    // This is checked on the consumer side after a task is taken. With a lower
                    // threshold of 2, the notice fires when a take leaves 2 or fewer tasks
                    // waiting.
                    if (runnable != null && thisHasNotifiedUpperQueueThreshold && theQueue.size() <= theQueueLowerThreshold) {
                        notifyLowerQueueThreshold();
                    }
                }

                // A task taken just after close() is dropped without running.
                if (thisIsRunning && runnable != null) {
                    final ReentrantLock runLock = theRunLock;
                    // Holding the run lock marks this worker as active and keeps interruptIfIdle
                    // off it while the task runs.
                    runLock.lock();
                    try {
                        runnable.run();
                    }
                    catch (Exception ex) {
                        // Exceptions are logged and the worker moves on to its next task.
                        LOG.warn("THREADS_POOL_EXECUTION_FAILED", this, runnable, ex);
                    }
                    catch (Error err) {
                        workerDone(this);
                        throw err;
                    }
                    finally {
                        runLock.unlock();
                        runnable = null;
                    }
                }
            }

            // Reached after close() or an interrupt ends the loop.
            workerDone(this);
        }
    }

    /**
     * Set the blocking rejection policy, which blocks the submitting thread until the queue has space.
     */
    public void setBlockRejectionPolicy() {
        setRejectionHandler(new BlockRejectionPolicy());
    }

    /**
     * When the queue is full, this policy blocks the submitting thread until space frees up. The
     * task goes straight into the queue, with no new thread and no upper-threshold check. An
     * interrupt surfaces to the submitter as a RejectedExecutionException wrapping the
     * APIException.
     */
    final class BlockRejectionPolicy implements ThreadPoolRejectionHandler {
        @Override
        public void rejectedExecution(RunnableTask runnable, ThreadPool threadPool) throws APIException {
            LOG.error("THREADS_POOL_QUEUE_FULL_BLOCKING", threadPool);
            try {
                theQueue.put(runnable);
            }
            catch (InterruptedException ex) {
                throw new APIException("Unable to run " + runnable + " in current thread", ex);
            }
        }
    }
}
