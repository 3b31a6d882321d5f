/*
 * Runs submitted tasks on a resizable set of worker threads fed by a LinkedBlockingQueue that is
 * bounded or unbounded depending on the configured queue size. Both execute methods either hand a
 * task straight to a newly created worker or queue it, and fall back to the rejection handler when
 * a bounded queue is full. Workers run their first task, then poll the shared queue, and retire
 * after an idle keep-alive timeout while the pool is above its core size. theMainLock guards the
 * worker list and the pool size, while each worker's run lock marks it as busy. Optional
 * notifications report the queue reaching an upper threshold, later draining to a lower one, and
 * rejections; each is scheduled as a ThreadPoolNotifier task.
 */
package com.dortaria.diffusion.threads;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.api.threads.ThreadPoolNotificationHandler;
import com.dortaria.diffusion.api.threads.ThreadService;
import com.dortaria.diffusion.logs.i18n.I18nUtils;

import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fast general purpose thread pool.
 *
 */
abstract class FastThreadPool extends BaseThreadPool {

    /**
     * The logger.
     */
    private static final Logger LOG =
        LoggerFactory.getLogger(FastThreadPool.class);

    /**
     * The minimum queue size.
     */
    private static final int MINIMUM_QUEUE_SIZE = 10;

    /**
     * Reentrant lock for thread synchronisation.
     */
    private final ReentrantLock
        theMainLock =
            new ReentrantLock();

    /**
     * Total number of threads in this pool.
     */
    private volatile int
        thePoolSize;

    /**
     * The queue size limit.
     */
    private final int
        theMaximumQueueSize;

    /**
     * Current total task count.
     */
    private final AtomicInteger
        theTaskCount = new AtomicInteger();

    /**
     * Largest size reached by this pool.
     */
    private volatile int
        theLargestSize;

    /**
     * List of threads in the pool.
     */
    private final LinkedList<PoolWorker>
        theWorkers;

    /**
     * Pending queue.
     */
    private final LinkedBlockingQueue<Runnable>
        theQueue;

    /**
     * Sequence numbering for unique thread names.
     */
    private final AtomicInteger
        theThreadNumber =
            new AtomicInteger();

    /**
     * Is pool being closed?
     */
    private boolean
        thisIsClosing =
            false;

    /**
     * Are we notifying now?
     */
    private boolean
        thisIsNotifying =
            false;

    /**
     * Queue upper threshold.
     */
    private int
        theQueueUpperThreshold =
            0;

    /**
     * Queue lower threshold.
     */
    private int
        theQueueLowerThreshold =
            0;

    /**
     * The notification handler to call whenever a queue threshold is reached.
     */
    private
        ThreadPoolNotificationHandler
            theNotificationHandler;

    /**
     * Has upper threshold crossing been notified.
     */
    private boolean
        thisHasNotifiedUpperQueueThreshold =
            false;

    /**
     * Constructor.
     *
     * @param poolName Name to give to the pool
     * @param coreSize Minimum size of the pool
     * @param maxSize Maximum size of the pool
     * @param queueSize Queue size limit
     * @param maxPriority Thread priority
     * @param keepAliveTime Time to keep an idle thread alive for
     *
     * @throws APIException Invalid input
     */
    FastThreadPool(String
                       poolName,
                   int
                       coreSize,
                   int
                       maxSize,
                   int
                       queueSize,
                   int
                       maxPriority,
                   long
                       keepAliveTime) throws APIException {
        // Name, sizes, priority and keep-alive go to the superclass; only the queue limit is kept
        // here.
        super(poolName, coreSize, maxSize, maxPriority, keepAliveTime);
        // A queue size of zero or less means no limit: theMaximumQueueSize stays 0, the queue is
        // unbounded, and getQueueMaximumSize reports Integer.MAX_VALUE.
        if(queueSize <= 0) {
            theMaximumQueueSize = 0;
            theQueue = new LinkedBlockingQueue<Runnable>();
        } else {
            // Positive sizes below the minimum are raised to it, so 4 becomes a capacity of 10
            // while 50 stays 50.
            if(queueSize < MINIMUM_QUEUE_SIZE) {
                theMaximumQueueSize = MINIMUM_QUEUE_SIZE;
            } else {
                theMaximumQueueSize = queueSize;
            }
            theQueue = new LinkedBlockingQueue<Runnable>(theMaximumQueueSize);
        }
        theWorkers = new LinkedList<PoolWorker>();
    }


    /**
     * Add a new thread prepared to take the supplied task.
     *
     * @param firstTask The task to give the new thread. Possible null
     *
     * @return True if we managed to add a new thread
     */
    private boolean addThread(
                              Runnable
                                  firstTask) {
        // The worker is built before locking. Its thread is created and counted under the lock, so
        // the maximum-size check and the increment cannot interleave with another addThread call.
        PoolWorker worker = new PoolWorker(firstTask);
        Thread t;
        ReentrantLock mainLock = theMainLock;
        mainLock.lock();
        try {
            // At the maximum the caller gets false and falls back to queuing the task.
            if(thePoolSize >= this.getMaximumSize())
                return false;

            // Thread names join getName() with a per-pool sequence number, so the third thread
            // created ends in " Thread_3".
            t =
                ThreadService.newThread(worker, new StringBuilder()
                                               .append(getName())
                                               .append(" Thread_")
                                               .append(theThreadNumber
                                                                .incrementAndGet())
                                               .toString(),
                                        this.getPriority(), true);

            // The worker needs its thread reference for interruptIfIdle and close.
            worker.theThread = t;
            theWorkers.add(worker);

            // theLargestSize only ever grows and records the peak pool size.
            if(++thePoolSize > theLargestSize) {
                theLargestSize = thePoolSize;
            }
        } catch(Throwable ex) {
            // A failure while creating the thread is logged and reported as false, so the caller
            // queues the task instead.
            if(LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("THREADS_POOL_CANNOT_CREATE_THREAD"),
                         this, ex.getMessage());
                if(LOG.isDebugEnabled()) {
                    LOG.debug("Exception stacktrace follows ..", ex);
                }
            }
            return false;
        } finally {
            mainLock.unlock();
        }
        // The thread starts after the lock is released, which keeps the lock hold short. The pool
        // size was already counted under the lock, so concurrent callers see the new worker.
        t.start();
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.util.concurrent.Executor
     * #execute(java.lang.Runnable)
     */
    @Override
    public final void execute(
                              Runnable
                                  runnable) {
        // Submissions made while closing are dropped silently: they are not counted, run, queued
        // or passed to the rejection handler.
        if(!thisIsClosing) {
            // Every submission accepted here is counted, including ones that are later rejected.
            theTaskCount.incrementAndGet();

            /**
             * Create new thread?
             */
            if((thePoolSize < this.getMaximumSize() &&
                theQueue.size() > 1) ||
               thePoolSize < this.getCoreSize() || // This ensures the core
                                                   // threads exist
               thePoolSize == 0) {
                // A new thread is wanted when more than one task is waiting and the maximum isn't
                // reached, when the pool is below core size, or when it has no threads. With core
                // 2, max 5, 2 threads and 3 queued tasks, a thread is added; with 1 queued task,
                // the new task is queued instead. If addThread fails, the task falls through to
                // the queue.
                if(addThread(runnable))
                    return;
            }

            /**
             * Add to queue?
             */
            if(theQueue.offer(runnable)) {
                // After a successful offer, the upper-threshold notification fires once the queue
                // size has reached theQueueUpperThreshold. The flag then blocks repeats until a
                // worker sees the queue drain to the lower threshold.
                if(thisIsNotifying &&
                   !thisHasNotifiedUpperQueueThreshold &&
                   theQueue.size() >= theQueueUpperThreshold) {
                    notifyUpperQueueThreshold();
                }
            } else {

                /**
                 * Task rejected.
                 */
                if(!isClosed()) {
                    // The rejection handler takes a RunnableTask, so the plain Runnable is
                    // wrapped, with run and toString delegating to it.
                    RunnableTask
                        runnableTaskAdapter =
                            new RunnableTask() {
                                @Override
                                public void run() {
                                    runnable.run();
                                }

                                @Override
                                public String toString() {
                                    return runnable.toString();
                                }
                            };
                    try {
                        // Executor.execute cannot throw the checked APIException, so a failing
                        // handler surfaces as a RejectedExecutionException that carries the cause.
                        this.getRejectionHandlerToUse().rejectedExecution(
                                runnableTaskAdapter, this);
                    } catch(APIException
                        ex) {
                        throw new RejectedExecutionException(ex);
                    }
                }
                // The rejection notification is scheduled whether or not the handler was called.
                if(thisIsNotifying)
                    notifyRejectedExecution();
            }
        }
    }


    /**
     * {@inheritDoc}
     *
     * @see com.dortaria.diffusion.api.threads.ThreadPool#execute(com.dortaria.diffusion.api.threads.RunnableTask)
     */
    @Override
    public final void execute(
                              RunnableTask
                                  runnable) throws APIException {
        // Follows the same path as execute(Runnable), but the task is already a RunnableTask and
        // needs no wrapping.
        if(!thisIsClosing) {
            theTaskCount.incrementAndGet();

            /**
             * Create new thread?
             */
            if((thePoolSize < this.getMaximumSize() &&
                theQueue.size() > 1) ||
               thePoolSize < this.getCoreSize() || // This ensures the core
                                                   // threads exist
               thePoolSize == 0) {
                if(addThread(runnable))
                    return;
            }

            /**
             * Add to queue?
             */
            if(theQueue.offer(runnable)) {
                if(thisIsNotifying &&
                   !thisHasNotifiedUpperQueueThreshold &&
                   theQueue.size() >= theQueueUpperThreshold) {
                    notifyUpperQueueThreshold();
                }
            } else {

                /**
                 * Task rejected.
                 */
                if(!isClosed()) {
                    // Here the handler's APIException propagates to the caller unchanged.
                    this.getRejectionHandlerToUse().rejectedExecution(
                            runnable, this);
                }
                if(thisIsNotifying)
                    notifyRejectedExecution();
            }
        }
    }

    /**
     * Notify the upper limit on the queue size has been reached.
     */
    private void notifyUpperQueueThreshold() {
        // The handler is read once into a local, so a concurrent setNotificationHandler(null)
        // cannot null it midway. The handler object itself serves as the monitor for all three
        // notify methods.
        final ThreadPoolNotificationHandler handler = theNotificationHandler;
        if(handler == null) {
            return;
        }
        synchronized(handler) {
            // Rechecked under the monitor, so several threads reaching the threshold together
            // schedule only one notification.
            if(thisHasNotifiedUpperQueueThreshold == false) {
                try {
                    // The handler call is scheduled with zero delay on ThreadService rather than
                    // made inline. The flag is set only if scheduling succeeds, so after a failure
                    // a later offer tries again.
                    ThreadService.schedule(new ThreadPoolNotifier(
                            this,
                            ThreadPoolNotifier.Type.QUEUE_UPPER_THRESHOLD,
                            handler), 0L,
                        TimeUnit.MILLISECONDS);
                    thisHasNotifiedUpperQueueThreshold = true;

                } catch(Throwable ex) {
                    if(LOG.isWarnEnabled()) {
                        LOG.warn(I18nUtils
                                     .getText("THREADS_POOL_UPPER_LIMIT_NOTIFICATION_FAILED"),
                                 this, ex.getLocalizedMessage());
                    }
                }
            }
        }
    }

    /**
     * Notify the queue has dropped below the lower limit.
     */
    private void notifyLowerQueueThreshold() {
        final ThreadPoolNotificationHandler handler = theNotificationHandler;
        if(handler == null) {
            return;
        }
        synchronized(handler) {
            // A lower-threshold notification is sent only after an upper one, and clearing the
            // flag re-arms the upper notification. With thresholds 20 and 100, the queue reaching
            // 100 notifies upper; once a worker sees it at 20 or fewer, lower is notified.
            if(thisHasNotifiedUpperQueueThreshold) {
                try {
                    ThreadService.schedule(new ThreadPoolNotifier(
                            this,
                            ThreadPoolNotifier.Type.QUEUE_LOWER_THRESHOLD,
                            handler), 0L,
                        TimeUnit.MILLISECONDS);
                    thisHasNotifiedUpperQueueThreshold = false;
                } catch(Throwable ex) {
                    if(LOG.isWarnEnabled()) {
                        LOG.warn(I18nUtils
                                     .getText("THREADS_POOL_LOWER_LIMIT_NOTIFICATION_FAILED"),
                                 this, ex.getLocalizedMessage());
                    }
                }
            }
        }
    }

    /**
     * Notify that execution has been rejected.
     */
    private void notifyRejectedExecution() {
        final ThreadPoolNotificationHandler handler = theNotificationHandler;
        if(handler == null) {
            return;
        }
        synchronized(handler) {
            // There is no flag here, so every rejection schedules its own notification.
            try {
                ThreadService.schedule(new ThreadPoolNotifier(
                        this,
                        ThreadPoolNotifier.Type.EXECUTION_REJECTED,
                        handler), 0L, TimeUnit.MILLISECONDS);
            } catch(Throwable ex) {
                if(LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils
                                 .getText("THREADS_POOL_REJECTION_NOTIFICATION_FAILED"),
                             this, ex.getLocalizedMessage());
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.dortaria.diffusion.api.threads.ThreadPool#getActiveCount()
     */
    @Override
    public final int getActiveCount() {
        // A worker counts as active while it holds its run lock, which means it is inside a task;
        // workers waiting on the queue are not counted.
        ReentrantLock mainLock = theMainLock;
        mainLock.lock();
        try {
            int
                activeCount =
                    0;
            for(PoolWorker w : theWorkers) {
                if(w.isActive()) {
                    ++activeCount;
                }
            }
            return activeCount;
        } finally {
            mainLock.unlock();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.dortaria.diffusion.api.threads.ThreadPool#
     * getLargestSize()
     */
    @Override
    public final int getLargestSize() {
        return theLargestSize;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.dortaria.diffusion.api.threads.ThreadPool#getSize()
     */
    @Override
    public final int getSize() {
        return thePoolSize;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.dortaria.diffusion.api.threads.ThreadPool#
     * getQueueSize()
     */
    @Override
    public final int getQueueSize() {
        return theQueue.size();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortaria.diffusion.api.threads.ThreadPool#
     * getQueueMaximumSize()
     */
    @Override
    public final int getQueueMaximumSize() {
        // Zero marks the unbounded queue chosen in the constructor.
        if(theMaximumQueueSize == 0) {
            return Integer.MAX_VALUE;
        } else {
            return theMaximumQueueSize;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.dortaria.diffusion.api.threads.ThreadPool#isNotifying()
     */
    @Override
    public final boolean isNotifying() {
        return thisIsNotifying;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortaria.diffusion.api.threads.ThreadPool#
     * getQueueUpperThreshold()
     */
    @Override
    public final int getQueueUpperThreshold() {
        return theQueueUpperThreshold;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortaria.diffusion.api.threads.ThreadPool#
     * getQueueLowerThreshold()
     */
    @Override
    public final int getQueueLowerThreshold() {
        return theQueueLowerThreshold;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.dortaria.diffusion.api.threads.ThreadPool#getTaskCount()
     */
    @Override
    public final long getTaskCount() {
        // Counts submissions accepted while not closing since creation, not completed tasks.
        return theTaskCount.get();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortaria.diffusion.api.threads.ThreadPool#
     * setCoreSize(int)
     */
    @Override
    public final void setCoreSize(
                                  int
                                      coreSize) {
        ReentrantLock mainLock = theMainLock;
        mainLock.lock();
        try {
            super.setCoreSize(coreSize);
            int
                newCoreSize =
                    this.getCoreSize();
            // Growing the pool starts idle threads with no first task until the core size is met.
            // addThread takes the reentrant main lock again, and the loop stops at the first
            // failure, such as reaching the maximum size.
            if(thePoolSize < newCoreSize) { // Start new core threads
                for(int i =
                        thePoolSize; i < newCoreSize; i++) {
                    if(!addThread(null)) {
                        return;
                    }
                }
            } else if(thePoolSize > newCoreSize) { // Let idle threads exit
                // Shrinking only interrupts idle workers. An interrupted worker goes back to its
                // timed poll and retires after the keep-alive if the pool is still above core size
                // and the queue is empty.
                for(PoolWorker
                    w : theWorkers) {
                    w.interruptIfIdle();
                }
            }
        } finally {
            mainLock.unlock();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortaria.diffusion.api.threads.ThreadPool#
     * setMaximumSize(int)
     */
    @Override
    public final void setMaximumSize(
                                     int
                                         maximumSize) {
        ReentrantLock mainLock = theMainLock;
        mainLock.lock();
        try {
            super.setMaximumSize(maximumSize);
            int
                max =
                    this.getMaximumSize();
            // Excess threads are not stopped directly: idle ones are interrupted back into the
            // timed poll, where the core-size rule decides whether they retire.
            if(thePoolSize > max) {
                for(PoolWorker
                    w : theWorkers) {
                    w.interruptIfIdle();
                }
            }
        } finally {
            mainLock.unlock();
        }

    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortaria.diffusion.api.threads.ThreadPool#
     * setNotificationHandler
     * (com.dortaria.diffusion.api.threads.ThreadPoolNotificationHandler,
     * int, int)
     */
    @Override
    public final void setNotificationHandler(
                                             ThreadPoolNotificationHandler
                                                 notificationHandler,
                                             int
                                                 queueLowerLimit,
                                             int
                                                 queueUpperLimit) throws APIException {
        // A null handler turns notifications off and resets both thresholds and the upper-notified
        // flag.
        if(notificationHandler == null) {
            thisIsNotifying = false;
            theNotificationHandler = null;
            theQueueLowerThreshold = 0;
            theQueueUpperThreshold = 0;
            thisHasNotifiedUpperQueueThreshold = false;
        } else {
            // Upper must be at least 1, lower at least 0, upper no greater than a bounded queue's
            // capacity, and lower strictly below upper. Lower 5 with upper 5 fails, and upper 50
            // fails for a queue of 10; an unbounded queue sets no cap.
            if(queueUpperLimit < 1) {
                throw new APIException(new StringBuilder()
                                           .append("Thread Pool queue upper threshold (")
                                           .append(queueUpperLimit)
                                           .append(") is invalid").toString());
            }
            if(queueLowerLimit < 0) {
                throw new APIException(new StringBuilder()
                                           .append("Thread Pool queue lower threshold (")
                                           .append(queueLowerLimit)
                                           .append(") is invalid").toString());
            }
            if(theMaximumQueueSize > 0 &&
               queueUpperLimit > theMaximumQueueSize) {
                throw new APIException(new StringBuilder()
                                           .append("Thread Pool queue upper threshold (")
                                           .append(queueUpperLimit)
                                           .append(") can not be greater than maximum queue size (")
                                           .append(theMaximumQueueSize)
                                           .append(")").toString());
            }
            if(queueLowerLimit >= queueUpperLimit) {
                throw new APIException(new StringBuilder()
                                           .append("Thread Pool queue lower threshold (")
                                           .append(queueLowerLimit)
                                           .append(") must be less than upper threshold (")
                                           .append(queueUpperLimit)
                                           .append(")").toString());
            }

            // Installing a handler always re-arms the upper notification.
            thisIsNotifying = true;
            theNotificationHandler = notificationHandler;
            theQueueLowerThreshold = queueLowerLimit;
            theQueueUpperThreshold = queueUpperLimit;
            thisHasNotifiedUpperQueueThreshold = false;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortaria.diffusion.api.threads.ThreadPool#
     * getNotificationHandler()
     */
    @Override
    public final ThreadPoolNotificationHandler getNotificationHandler() {
        return theNotificationHandler;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortaria.diffusion.api.threads.ThreadPool#shutdown()
     */
    @Override
    public final void shutdown() {
        ReentrantLock mainLock = theMainLock;
        mainLock.lock();
        try {
            // Setting the flag makes both execute methods ignore new tasks; tasks already queued
            // are left in the queue.
            thisIsClosing = true;
            for(PoolWorker
                w : theWorkers) {
                // Each worker is told to stop and is interrupted. Exiting workers remove
                // themselves through workerDone, which waits for the main lock until this loop
                // ends, so the list is not changed during iteration.
                w.close();
            }
        } finally {
            mainLock.unlock();
        }
    }

    /**
     * Is the pool closing?
     *
     * @return True if the pool has been shut down
     */
    public final boolean isClosed() {
        // Becomes true as soon as shutdown starts, not when the workers have finished.
        return thisIsClosing;
    }

    /**
     * Remove the specified worker.
     *
     * @param worker
     *            The worker to remove
     */
    private void workerDone(
                            PoolWorker
                                worker) {
        ReentrantLock mainLock = theMainLock;
        mainLock.lock();
        try {
            // Runs for each exiting worker, either from the idle-retire path or after its run loop
            // ends; the decrement balances the increment in addThread.
            theWorkers.remove(worker);
            --thePoolSize;
        } finally {
            mainLock.unlock();
        }
    }

    /**
     * Worker thread.
     *
     */
    private class PoolWorker implements
                            Runnable {
        /**
         * Lock held whilst running a task.
         */
        private final ReentrantLock
            theRunLock =
                new ReentrantLock();

        /**
         * Has worker been told to quit?
         */
        private boolean
            thisIsRunning =
                true;

        /**
         * Initial task given to the thread to run.
         */
        private Runnable
            theFirstTask;

        /**
         * Thread associated with this worker.
         */
        Thread theThread;

        /**
         * Constructor.
         *
         * @param firstTask
         *            The task to run. Possibly null
         */
        PoolWorker(
                   Runnable
                       firstTask) {
            // The first task bypasses the queue, and run clears this field once it has taken the
            // task.
            theFirstTask = firstTask;
        }

        /**
         * Is worker active?
         *
         * @return True if active
         */
        boolean isActive() {
            // The run lock is held only while a task runs, so its locked state tells a busy worker
            // from an idle one.
            return theRunLock.isLocked();
        }

        /**
         * Interrupt thread if it is waiting for more work.
         */
        void interruptIfIdle() {
            ReentrantLock runLock = theRunLock;
            // tryLock fails while another thread holds the run lock, so busy workers are not
            // interrupted. Holding the lock during the interrupt stops the worker from starting a
            // task in the meantime.
            if(runLock.tryLock()) {
                try {
                    // A worker that calls this from inside its own task still gets the run lock,
                    // because the lock is reentrant; this check stops it from interrupting itself.
                    if(theThread != Thread.currentThread()) {
                        theThread.interrupt();
                    }

                } finally {
                    runLock.unlock();
                }
            }
        }

        /**
         * Close this worker.
         */
        void close() {
            // Clearing the flag ends the run loop after any current task, and the interrupt wakes
            // a worker blocked in poll or take.
            thisIsRunning = false;
            theThread.interrupt();
        }

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run() {
            Runnable
                runnable =
                    theFirstTask;
            // Clearing the field means the first task runs only once and the worker does not keep
            // a reference to it.
            theFirstTask = null; // Don't repeat this task
            while(thisIsRunning) {
                // A worker fetches a task only when it holds none. After fetching, if the upper
                // notification is outstanding and the queue is at or below the lower threshold, it
                // sends the lower-threshold notification.
                if(runnable == null) {
                    // An interrupt from close, interruptIfIdle or resizing is swallowed and leaves
                    // runnable null, so the loop re-checks thisIsRunning and polls again.
                    try {
                        // Waits up to the keep-alive time, in milliseconds, for queued work.
                        runnable =
                            theQueue.poll(getKeepAlive(),
                                TimeUnit.MILLISECONDS);
                        if(runnable == null) {

                            /**
                             * We have been idle for too long .. exit.
                             */
                            ReentrantLock mainLock = theMainLock;
                            mainLock.lock();
                            try {
                                // A worker retires only if the pool is above core size and nothing
                                // is waiting, checked under the main lock. With core 2 and 3
                                // threads timing out together, the first retires and leaves 2, and
                                // the next sees 2 > 2 as false and stays. workerDone takes the
                                // same reentrant lock again. Workers that don't retire block on
                                // take with no timeout.
                                if(thePoolSize > getCoreSize() && theQueue.isEmpty()) {
                                    workerDone(this);
                                    return;
                                }
                            } finally {
                                mainLock.unlock();
                            }

                            /**
                             * OK, block on queue.
                             */
                            runnable = theQueue.take();
                        }
                    } catch(InterruptedException
                        ex) {}

                    /**
                     * Notify of queue lower threshold reached?
                     */
                    if(runnable != null &&
                       thisHasNotifiedUpperQueueThreshold &&
                       theQueue.size() <= theQueueLowerThreshold)
                        notifyLowerQueueThreshold();
                }
                /**
                 * Run the task.
                 */
                if(thisIsRunning && runnable != null) {
                    // This is skipped after close, so a task fetched just before shutdown is
                    // dropped rather than run. The run lock marks the worker busy for
                    // getActiveCount and interruptIfIdle.
                    ReentrantLock runLock = theRunLock;
                    runLock.lock();
                    try {
                        // Any exception or error from a task is logged and swallowed, so the
                        // worker keeps taking further tasks.
                        runnable.run();
                    } catch(Throwable
                        ex) {
                        if(LOG.isWarnEnabled()) {
                            LOG.warn(I18nUtils
                                         .getText("THREADS_POOL_EXECUTION_FAILED"),
                                     this, runnable, ex);
                        }
                    } finally {
                        runLock.unlock();
                        // Clearing runnable makes the next pass fetch from the queue.
                        runnable = null;
                    }
                }
            }
            /**
             * We are finished with this worker .. clean up.
             */
            workerDone(this);
        }
    }
}
