package com.dortaria.diffusion.threads;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.api.threads.ThreadPoolNotificationHandler;
import com.dortaria.diffusion.api.threads.ThreadService;
import com.dortaria.diffusion.logs.I18nUtils;

import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread pool implementation with its own internal queue of
 * tasks. The thread pool has optional support for a notification handler.
 *
 */
abstract class FastThreadPool extends BaseThreadPool {
    /** Logger */
    private static final Logger LOG = LoggerFactory.getLogger(FastThreadPool.class);
    /** Minimum queue size if bounded. Sanity check */
    private static final int MINIMUM_QUEUE_SIZE = 10;

    /** Lock */
    private final ReentrantLock theMainLock = new ReentrantLock();
    /** Current pool size */
    private volatile int thePoolSize;
    
    /** Maximum Queue size */
    private final int theMaximumQueueSize;
    /** Task count */
    private final AtomicInteger theTaskCount = new AtomicInteger();
    /** Largest pool size */
    private volatile int theLargestSize;

    /** Workers */
    private final LinkedList<PoolWorker> theWorkers;
    /** Queue */
    private final LinkedBlockingQueue<Runnable> theQueue;
    /** Thread number */
    private final AtomicInteger theThreadNumber = new AtomicInteger();

    /** Is this pool closing? */
    private boolean thisIsClosing = false;
    /** Is this pool using a notification handler? */
    private boolean thisIsNotifying = false;
    /** Notification handler */
    private ThreadPoolNotificationHandler theNotificationHandler;
    
    /** The queue size upper threshold */
    private int theQueueUpperThreshold =  0;
    /** The queue size lower threshold */
    private int theQueueLowerThreshold =  0;
    /** Has notified the upper queue size threshold? */
    private boolean thisHasNotifiedUpperQueueThreshold = false;

    /**
     * Constructor
     * 
     * @param name The name of the pool
     * @param coreSize The core pool size
     * @param maxSize The maximum pool size
     * @param queueSize The queue size. 0 is unbounded
     * @param priority The thread priority
     * @param keepAlive The keep alive, in milli seconds
     * @throws APIException
     */
    FastThreadPool(String name,
                   int    coreSize,
                   int    maxSize,
                   int    queueSize,
                   int    priority,
                   long   keepAlive) throws APIException {
        // Everything except the queue is stored by the base class; the values used later are read
        // back through its getters.
        super(name, coreSize, maxSize, priority, keepAlive);

        // A queue size of zero or less means unbounded, stored as 0. getQueueMaximumSize reports
        // that as Integer.MAX_VALUE.
        if (queueSize <= 0) {
            theMaximumQueueSize = 0;
            theQueue = new LinkedBlockingQueue<Runnable>();
        } else {
            // A bounded queue never holds fewer than MINIMUM_QUEUE_SIZE tasks, so a queue size of
            // 3 gives a capacity of 10.
            if (queueSize < MINIMUM_QUEUE_SIZE) {
                theMaximumQueueSize = MINIMUM_QUEUE_SIZE;
            } else {
                theMaximumQueueSize = queueSize;
            }
            theQueue = new LinkedBlockingQueue<Runnable>(theMaximumQueueSize);
        }

        theWorkers = new LinkedList<PoolWorker>();
    }

    /**
     * Create a user thread pool of normal thread priority.
     *
     * @param name The name of the pool
     * @param coreSize The core pool size
     * @param maxSize The maximum pool size
     * @param queueSize The queue size. 0 or less is unbounded
     * @param keepAlive The keep alive, in milli seconds
     * @return A thread pool
     * @throws APIException if the pool parameters are invalid
     */
    static FastThreadPool create(String name, int coreSize, int maxSize, int queueSize, long keepAlive)
        throws APIException {
        return new UserThreadPool(name, coreSize, maxSize, queueSize, Thread.NORM_PRIORITY, keepAlive);
    }

    /**
     * Try to start a new thread for execution, unless the pool is at its maximum size.
     *
     * @param firstTask The first task for the new thread. Can be null
     * @return True if successful
     */
    private boolean addThread(Runnable firstTask) {
        // The worker is built before taking the lock. If the pool is full or thread creation
        // fails, it is discarded without running its first task.
        PoolWorker worker = new PoolWorker(firstTask);
        final ReentrantLock mainLock = theMainLock;
        mainLock.lock();
        Thread thread;
        try {
            // Check if not over max size
            if (thePoolSize >= getMaximumSize()) {
                return false;
            }
            // Threads are named "<pool name> Thread_<n>" with n starting at 1. Numbers are not
            // reused after workers exit.
            thread = ThreadService.newThread(worker,
                                             getName() + " " + "Thread_" + theThreadNumber.incrementAndGet(),
                                             getPriority(),
                                             true);
            // Set thread in pool worker
            worker.theThread = thread;
            // Add worker to the list
            theWorkers.add(worker);

            // Update pool size
            if (++thePoolSize > theLargestSize) {
                // High-water mark only; it is never lowered when workers leave.
                theLargestSize = thePoolSize;
            }
        } catch (Throwable t) {
            // The worker is listed and counted only after newThread succeeds, so a failure here
            // leaves the pool size and worker list unchanged. The caller then queues the task.
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("THREADS_POOL_CANNOT_CREATE_THREAD"), this, t.getMessage());
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Exception stacktrace follows ..", t);
                }
            }
            return false;
        } finally {
            mainLock.unlock();
        }
        // The worker is already listed and counted before its thread starts, so its later
        // workerDone call finds it.
        thread.start();

        return true;
    }

    /**
     * Execute the given <code>runnable</code> on this thread pool
     * 
     * @param runnable The runnable
     * @throws APIException
     */
    @Override
    public final void execute(RunnableTask runnable) throws APIException {
        // After shutdown, tasks are dropped silently. They are not counted and the rejection
        // handler is not called.
        if (thisIsClosing) {
            return;
        }

        // Counts every submission made while open, including tasks that are later rejected.
        theTaskCount.incrementAndGet();

        // checked without the lock; addThread rechecks the maximum size
        if (((thePoolSize < getMaximumSize() && theQueue.size() > 1)
                || thePoolSize < getCoreSize() || thePoolSize == 0)
            && addThread(runnable)) {
            // A thread is started when the pool is below core size, when it has no threads, or
            // when it is below maximum with more than one task waiting. With core 2, max 5, 3
            // threads and 2 queued, a fourth thread starts. The task runs as that thread's first
            // task and never enters the queue.
            return;
        }

        // offer never blocks. It fails only when a bounded queue is full, after addThread has
        // refused because the pool is at maximum size.
        if (!theQueue.offer(runnable)) {
            // The rejection handler is skipped once the pool is closing.
            if (!isClosed()) {
                // use rejection handler
                getRejectionHandlerToUse().rejectedExecution(runnable,
                                                             this);
            }
            // A rejection notification is scheduled whether or not the rejection handler ran.
            if (thisIsNotifying) {
                notifyRejectedExecution();
            }
        } else {
            // The flag is read without locking. notifyUpperQueueThreshold checks it again under
            // the handler's monitor, so only one upper notification is scheduled per crossing.
            if (thisIsNotifying &&
                !thisHasNotifiedUpperQueueThreshold &&
                theQueue.size() >= theQueueUpperThreshold) {
                notifyUpperQueueThreshold();
            }
        }
    }

    /**
     * Notifies the notifications handler that the queue size has exceeded the upper threshold
     */
    private void notifyUpperQueueThreshold() {
        // Upper and lower notifications alternate. An upper notification is sent only when none is
        // outstanding, and a lower one only after an upper. With lower 5 and upper 20, reaching 20
        // queued notifies once; the next notification comes when the queue drains to 5 or fewer.
        final ThreadPoolNotificationHandler handler = theNotificationHandler;
        if (handler == null) {
            return;
        }
        synchronized (handler) {
            if (!thisHasNotifiedUpperQueueThreshold) {
                try {
                    // The handler is called on a ThreadService scheduled task with zero delay, not
                    // on the submitting thread.
                    ThreadService.schedule(
                            new ThreadPoolNotifier(this,
                                                   ThreadPoolNotifier.Type.QUEUE_UPPER_THRESHOLD,
                                                   handler),
                            0,
                            TimeUnit.MILLISECONDS);
                    // Set only after scheduling succeeds, so a failed attempt is retried on the
                    // next submission that reaches the threshold.
                    thisHasNotifiedUpperQueueThreshold = true;
                } catch (Throwable t) {
                    if (LOG.isWarnEnabled()) {
                        LOG.warn(I18nUtils.getText("THREADS_POOL_UPPER_LIMIT_NOTIFICATION_FAILED"),
                                        this,
                                        t.getLocalizedMessage());
                    }
                }
            }
        }
    }
    
    /**
     * Notifies the notifications handler that the queue size has fallen below the lower threshold
     */
    private void notifyLowerQueueThreshold() {
        final ThreadPoolNotificationHandler handler = theNotificationHandler;
        if (handler == null) {
            return;
        }
        synchronized (handler) {
            if (thisHasNotifiedUpperQueueThreshold) {
                try {
                    ThreadService.schedule(
                            new ThreadPoolNotifier(this,
                                                   ThreadPoolNotifier.Type.QUEUE_LOWER_THRESHOLD,
                                                   handler),
                            0,
                            TimeUnit.MILLISECONDS);
                    // Cleared only after scheduling succeeds, so a failed attempt is retried by
                    // the next worker that drains the queue below the threshold.
                    thisHasNotifiedUpperQueueThreshold = false;
                } catch (Throwable t) {
                    if (LOG.isWarnEnabled()) {
                        LOG.warn(I18nUtils.getText("THREADS_POOL_LOWER_LIMIT_NOTIFICATION_FAILED"),
                                 this,
                                 t.getLocalizedMessage());
                    }
                }
            }
        }
    }

    /**
     * Notifies the notifications handler that the task execution queue is full.
     */
    private void notifyRejectedExecution() {
        // No flag is involved, so every rejected task schedules its own notification.
        final ThreadPoolNotificationHandler handler = theNotificationHandler;
        if (handler == null) {
            return;
        }
        synchronized (handler) {
            try {
                ThreadService.schedule(
                        new ThreadPoolNotifier(this,
                                               ThreadPoolNotifier.Type.EXECUTION_REJECTED,
                                               handler),
                        0,
                        TimeUnit.MILLISECONDS);
            } catch (Throwable t) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("THREADS_POOL_REJECTION_NOTIFICATION_FAILED"),
                                    this,
                                    t.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * @see com.dortaria.diffusion.api.threads.ThreadPool#getActiveCount()
     */
    @Override
    public final int getActiveCount() {
        // A worker counts as active only while it holds its run lock, which is for the duration of
        // a task.
        int result = 0;

        final ReentrantLock mainLock = theMainLock;
        mainLock.lock();

        try {
            for (PoolWorker worker : theWorkers) {
                if (worker.isActive()) {
                    result++;
                }
            }
        } finally {
            mainLock.unlock();
        }

        return result;
    }

    /**
     * @see com.dortaria.diffusion.api.threads.ThreadPool#getLargestSize()
     */
    @Override
    public final int getLargestSize() {
        return theLargestSize;
    }

    /**
     * @see com.dortaria.diffusion.api.threads.ThreadPool#getSize()
     */
    @Override
    public final int getSize() {
        return thePoolSize;
    }

    /**
     * @see com.dortaria.diffusion.api.threads.ThreadPool#getQueueSize()
     */
    @Override
    public final int getQueueSize() {
        return theQueue.size();
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public final int getQueueMaximumSize() {
        // 0 marks an unbounded queue.
        if (theMaximumQueueSize == 0) {
            return Integer.MAX_VALUE;
        }
        return theMaximumQueueSize;
    }

    /**
     * @see com.dortaria.diffusion.api.threads.ThreadPool#isNotifying()
     */
    @Override
    public final boolean isNotifying() {
        return thisIsNotifying;
    }

    /**
     * @see com.dortaria.diffusion.api.threads.ThreadPool#getQueueUpperThreshold()
     */
    @Override
    public final int getQueueUpperThreshold() {
        return theQueueUpperThreshold;
    }

    /**
     * @see com.dortaria.diffusion.api.threads.ThreadPool#getQueueLowerThreshold()
     */
    @Override
    public final int getQueueLowerThreshold() {
        return theQueueLowerThreshold;
    }

    /**
     * @see com.dortaria.diffusion.api.threads.ThreadPool#getTaskCount()
     */
    @Override
    public final long getTaskCount() {
        // The counter is an int widened to long.
        return theTaskCount.get();
    }

    /**
     * @see com.dortaria.diffusion.api.threads.ThreadPool#setCoreSize(int)
     */
    @Override
    public final void setCoreSize(int coreSize) {
        final ReentrantLock mainLock = theMainLock;
        mainLock.lock();

        try {
            super.setCoreSize(coreSize);

            // Uses the value as stored by the base class rather than the argument.
            coreSize = getCoreSize();
            if (thePoolSize < coreSize) {
                // add threads
                for (int i = thePoolSize; i < coreSize; i++) {
                    // addThread takes the same lock again, which ReentrantLock allows. Growth
                    // stops at the first refusal, for example at maximum size. New threads have no
                    // first task and start on the queue.
                    if (!addThread(null)) {
                        break;
                    }
                }
            } else if (thePoolSize > coreSize) {
                // interrupt idle threads
                for (PoolWorker worker : theWorkers) {
                    // Interrupting only restarts an idle worker's wait. A worker leaves when its
                    // keep-alive poll times out while the pool is above core size, so shrinking
                    // takes up to one keep-alive period.
                    worker.interruptIfIdle();
                }
            }
        } finally {
            mainLock.unlock();
        }
    }

    /**
     * @see com.dortaria.diffusion.api.threads.ThreadPool#setMaximumSize(int)
     */
    @Override
    public final void setMaximumSize(int maximumSize) {
        final ReentrantLock mainLock = theMainLock;
        mainLock.lock();

        try {
            super.setMaximumSize(maximumSize);

            maximumSize = getMaximumSize();

            // Workers busy with a task are left alone. Idle ones leave only through the keep-alive
            // timeout, which compares against the core size, not the maximum.
            if (thePoolSize > maximumSize) {
                // interrupt idle threads
                for (PoolWorker worker : theWorkers) {
                    worker.interruptIfIdle();
                }
            }
        } finally {
            mainLock.unlock();
        }
    }

    /**
     * @see com.dortaria.diffusion.api.threads.ThreadPool#setNotificationHandler(com.dortaria.diffusion.api.threads.ThreadPoolNotificationHandler,
     *      int, int)
     */
    @Override
    public final void setNotificationHandler(ThreadPoolNotificationHandler handler,
                                             int                           lowerQueueThreshold,
                                             int                           upperQueueThreshold) throws APIException {

        // A null handler turns notifications off and resets the thresholds and the notified flag.
        if (handler == null) {
            thisIsNotifying = false;
            theNotificationHandler = null;
            theQueueLowerThreshold = 0;
            theQueueUpperThreshold = 0;
            thisHasNotifiedUpperQueueThreshold = false;
            return;
        }

        // The thresholds must satisfy 0 <= lower < upper, and upper must not exceed a bounded
        // queue's capacity. With capacity 100, lower 10 and upper 80 is accepted; lower 80 and
        // upper 80 is not.
        if (upperQueueThreshold < 1) {
            throw new APIException("Thread Pool queue upper threshold (" + upperQueueThreshold + ") is invalid");
        }

        if (lowerQueueThreshold < 0) {
            throw new APIException("Thread Pool queue lower threshold (" + lowerQueueThreshold + ") is invalid");
        }

        if (theMaximumQueueSize > 0 && upperQueueThreshold > theMaximumQueueSize) {
            throw new APIException("Thread Pool queue upper threshold (" +  upperQueueThreshold + ") " +
                                   "can not be greater than maximum queue size (" + theMaximumQueueSize + ")");
        }

        if (lowerQueueThreshold >= upperQueueThreshold) {
            throw new APIException("Thread Pool queue lower threshold (" +  lowerQueueThreshold + ") " +
                                   "must be less than upper threshold (" + upperQueueThreshold+ ")");
        }

        // The notified flag is reset, so the first notification to the new handler is always an
        // upper-threshold one.
        thisIsNotifying = true;
        theNotificationHandler = handler;
        theQueueLowerThreshold = lowerQueueThreshold;
        theQueueUpperThreshold = upperQueueThreshold;
        thisHasNotifiedUpperQueueThreshold = false;
    }

    /**
     * @see com.dortaria.diffusion.api.threads.ThreadPool#getNotificationHandler()
     */
    @Override
    public final ThreadPoolNotificationHandler getNotificationHandler() {
        return theNotificationHandler;
    }

    /**
     * Shuts down the thread pool gracefully. Does not allow submission of new tasks.
     *
     * @see com.dortaria.diffusion.api.threads.ThreadPool#shutdown()
     */
    @Override
    public final void shutdown() {
        final ReentrantLock mainLock = theMainLock;
        mainLock.lock();
        try {
            // Setting the flag first makes execute drop new tasks. Each worker is then flagged to
            // stop and interrupted, which also reaches a task that is still running.
            thisIsClosing = true;
            for (PoolWorker worker : theWorkers) {
                // Tasks left in the queue are not run. A task a worker has just taken but not
                // started is dropped as well.
                worker.close();
            }
        } finally {
            mainLock.unlock();
        }
    }

    /**
     * @return true if the thread pool is closed
     */
    public final boolean isClosed() {
        // True as soon as shutdown begins, not when the workers have finished.
        return thisIsClosing;
    }

    /**
     * Worker finished
     * @param worker The worker to remove from the pool
     */
    private void workerDone(PoolWorker worker) {
        ReentrantLock mainLock = theMainLock;
        mainLock.lock();
        try {
            // The list and the size change together under the lock so that thePoolSize matches
            // theWorkers.
            theWorkers.remove(worker);
            thePoolSize--;
        } finally {
            mainLock.unlock();
        }
    }

    /**
     * Loads and sets a notification handler, logging a warning on failure.
     *
     * @param className The name of the notification handler class
     * @param lowerQueueThreshold The queue size lower threshold
     * @param upperQueueThreshold The queue size upper threshold
     */
    protected final void loadNotificationHandler(String className,
                                           int    lowerQueueThreshold,
                                           int    upperQueueThreshold) {
        // Any failure, including thresholds rejected by setNotificationHandler, is logged only.
        // The pool then runs without notifications.
        try {
            ThreadPoolNotificationHandler notificationHandler = loadThreadPoolNotificationHandler(className);

            setNotificationHandler(notificationHandler, lowerQueueThreshold, upperQueueThreshold);
            if (LOG.isInfoEnabled()) {
                LOG.info(I18nUtils.getText("THREADS_POOL_NOTIFICATION_HANDLER_LOADED"), className, this, upperQueueThreshold, lowerQueueThreshold);
            }
        } catch (Exception e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("THREADS_POOL_NOTIFICATION_HANDLER_NOT_LOADED"), className, this, e);
            }
        }
    }

    /**
     * Loads an implementation of {@link ThreadPoolNotificationHandler}.
     *
     * @param className The name of the class that implements {@link ThreadPoolNotificationHandler}.
     * @return A new instance of the notification handler
     * @throws APIException if the class can not be loaded or instantiated
     */
    public static ThreadPoolNotificationHandler loadThreadPoolNotificationHandler(String className) throws APIException {
        try {
            // The class must be loadable and have an accessible no-argument constructor. Any
            // failure, including the class not implementing the interface, becomes an
            // APIException.
            Class<?> cls = Class.forName(className);
            return (ThreadPoolNotificationHandler) cls.newInstance();
        } catch (Exception e) {
            throw new APIException("Unable to load thread pool notification handler from class " + className);
        }
    }

    /**
     * Executor, which responds to tasks and blocks when awaiting for tasks
     */
    private class PoolWorker implements Runnable {
        /** Lock */
        private final ReentrantLock theRunLock = new ReentrantLock();
        /** Worker thread */
        Thread theThread;
        /** Is runnable running? */
        private boolean thisIsRunning = true;
        /** First task... */
        private Runnable theFirstTask;

        /**
         * Constructor
         *
         * @param firstTask The first task to execute
         */
        PoolWorker(Runnable firstTask) {
            theFirstTask = firstTask;
        }

        /**
         * Is this worker active?
         *
         * @return true if the worker is executing a task
         */
        boolean isActive() {
            // The run lock is held only while a task executes.
            return theRunLock.isLocked();
        }

        /**
         * Interrupt this thread if it is not currently executing a task
         */
        void interruptIfIdle() {
            ReentrantLock runLock = theRunLock;
            // tryLock fails while a task runs, so busy workers are never interrupted.
            if (runLock.tryLock()) {
                // A worker calling this from inside its own task would get its run lock again by
                // reentrancy. The thread check keeps it from interrupting itself.
                try {
                    // make sure we aren't currently running
                    if (theThread != Thread.currentThread()) {

                        // interrupt this thread
                        theThread.interrupt();
                    }
                } finally {
                    runLock.unlock();
                }
            }
        }

        /**
         * Unconditionally interrupt this thread
         */
        void interruptNow() {
            theThread.interrupt();
        }

        /**
         * Close this worker
         */
        void close() {
            // The flag is cleared before the interrupt so that a worker woken from poll or take
            // sees it and leaves the loop.
            thisIsRunning = false;
            theThread.interrupt();
        }

        @Override
        public void run() {
            // The first task is taken once and the field cleared, so the worker holds no reference
            // to it afterwards.
            Runnable task = theFirstTask;
            theFirstTask = null;


            while (thisIsRunning) {
                if (task == null) {
                    try {
                        // poll internal queue. Return null if timed out.
                        task =  theQueue.poll(getKeepAlive(), TimeUnit.MILLISECONDS);

                        // have we timed out and exceeded core size?
                        if (task == null && thePoolSize > getCoreSize()) {
                            // An idle timeout while the pool is above core size ends this worker.
                            // Workers at or below core size go on to wait with no timeout.
                            final ReentrantLock mainLock = theMainLock;
                            mainLock.lock();
                            try {
                                if (thePoolSize > getCoreSize() && theQueue.isEmpty()) {
                                    workerDone(this);
                                    return;
                                }
                            } finally {
                                mainLock.unlock();
                            }
                        }
                        // block until we can run a task
                        if (task == null) {
                            // take blocks with no timeout. Only a task or an interrupt ends the
                            // wait.
                            task = theQueue.take();
                        }
                    } catch (InterruptedException e) {
                        // OK for shutdown
                    }

                    // After an interrupt, task is null and the loop checks the running flag again.
                    // With lower threshold 5, taking a task that leaves 5 or fewer queued sends
                    // the lower notification, and only if an upper one is outstanding.
                    if (task != null &&
                        thisHasNotifiedUpperQueueThreshold &&
                        theQueue.size() <= theQueueLowerThreshold) {
                        notifyLowerQueueThreshold();
                    }
                }

                // A task taken after close is not run.
                if (thisIsRunning && task != null) {
                    // execute the task
                    ReentrantLock runLock = theRunLock;
                    // Holding the run lock for the whole task marks the worker active and keeps
                    // interruptIfIdle off it.
                    runLock.lock();
                    try {
                        task.run();
                    } catch (Throwable t) {
                        if (LOG.isWarnEnabled()) {
                            LOG.warn(I18nUtils.getText("THREADS_POOL_EXECUTION_FAILED"), this, task, t);
                        }
                    } finally {
                        runLock.unlock();
                        // Cleared so the next iteration takes from the queue.
                        task = null;
                    }
                }
            }

            // remove this worker from the pool
            workerDone(this);
        }
    }
}
