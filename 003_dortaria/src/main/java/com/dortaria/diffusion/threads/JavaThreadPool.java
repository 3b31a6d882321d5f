package com.dortaria.diffusion.threads;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.api.threads.ThreadPoolNotificationHandler;
import com.dortaria.diffusion.api.threads.ThreadService;
import com.dortaria.diffusion.logs.I18nUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Internal Thread Pool implementation based on
 * {@link java.util.concurrent.ThreadPoolExecutor}
 *
 */
abstract class JavaThreadPool extends BaseThreadPool implements ThreadFactory, RejectedExecutionHandler {
    /** Logger */
    private static final Logger LOG = LoggerFactory.getLogger(
        JavaThreadPool.class);

    /** Thread pool executor*/
    private ThreadPoolExecutor theThreadPoolExecutor;

    /** Thread count */
    private AtomicInteger theThreadCount;

    /** Maximum Queue size */
    private final int theMaximumQueueSize;

    /**
     * Constructor
     *
     * @param name The name of the pool
     * @param coreSize The core pool size
     * @param maximumSize The maximum pool size
     * @param maximumQueueSize The maximum queue size. 0 or less is unbounded
     * @param priority The thread priority
     * @param keepAliveTime The keep alive, in milli seconds
     * @throws APIException if the thread pool executor can not be created
     */
    public JavaThreadPool(String name,
                          int coreSize,
                          int maximumSize,
                          int maximumQueueSize,
                          int priority,
                          long keepAliveTime) throws APIException {
        // Sizes and keep-alive are stored by the base class. The executor below is given the
        // constructor arguments directly.
        super(name, coreSize, maximumSize, priority, keepAliveTime);

        // Maximum queue will be 0 if unbounded
        if (maximumQueueSize <= 0) {
            // 0 marks an unbounded queue; getQueueMaximumSize reports it as Integer.MAX_VALUE.
            theMaximumQueueSize = 0;
        } else {
            theMaximumQueueSize = maximumQueueSize;
        }

        try {
            // The executor uses this pool as both its thread factory and its rejection handler.
            // ThreadPoolExecutor starts no threads when constructed, so theThreadCount is set
            // before the first newThread call.
            theThreadPoolExecutor =
                createThreadPoolExecutor(coreSize,
                                         maximumSize,
                                         theMaximumQueueSize,
                                         keepAliveTime);
        } catch (Exception e) {
            throw new APIException("Unable to create thread pool executor for " + this, e);
        }

        // Thread index
        theThreadCount = new AtomicInteger();
    }

    /**
     * @see com.dortaria.diffusion.api.threads.ThreadPool#getQueueMaximumSize()
     */
    @Override
    public final int getQueueMaximumSize() {
        if (theMaximumQueueSize == 0) {
            return Integer.MAX_VALUE;
        }
        return theMaximumQueueSize;
    }

    /**
     * @param coreSize The core pool size
     * @param maximumSize The maximum pool size
     * @param maximumQueueSize The maximum queue size. 0 or less is unbounded
     * @param keepAliveTime The keep alive, in milli seconds
     * @return The thread pool executor
     * @throws APIException if thread pool executor can not be build
     */
    protected ThreadPoolExecutor createThreadPoolExecutor(int coreSize,
                                                          int maximumSize,
                                                          int maximumQueueSize,
                                                          long keepAliveTime) throws APIException {
        try {

            final BlockingQueue<Runnable> queue;
            // ThreadPoolExecutor grows beyond core size only when the queue refuses a task, so
            // with an unbounded queue the pool never exceeds core size.
            if (maximumQueueSize <= 0) {
                queue = new LinkedBlockingQueue<Runnable>();
            } else {
                queue = new LinkedBlockingQueue<Runnable>(maximumQueueSize);
            }

            // ThreadPoolExecutor rejects a negative core size or keep-alive, a maximum of zero or
            // less, or a maximum below core size. Such a rejection surfaces as an APIException.
            return new ThreadPoolExecutor(coreSize,
                                          maximumSize,
                                          keepAliveTime, TimeUnit.MILLISECONDS,
                                          queue,
                                          this,
                                          this);
        } catch (Throwable e) {
            throw new APIException("Unable to create pool executor for " + this, e);
        }
    }

    /**
     * @return The thread pool executor.
     */
    protected final ThreadPoolExecutor getThreadPoolExecutor() {
        return theThreadPoolExecutor;
    }

    /**
     * @see java.util.concurrent.ThreadFactory#newThread(java.lang.Runnable)
     */
    @Override
    public final Thread newThread(Runnable runnable) {
        try {
            // Threads are named "<management name> Thread_<n>" with n starting at 0.
            return ThreadService.newThread(runnable,
                                           getManagementName() + " " + "Thread_" + theThreadCount.getAndIncrement(),
                                           getPriority(),
                                           true);
        } catch (Throwable t) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("THREADS_CANNOT_CREATE_NEW_THREAD"), this, t);
            }
            // A null thread tells the executor that no worker could be added. It then queues or
            // rejects the task.
            return null;
        }
    }

    /**
     * @see com.dortaria.diffusion.api.threads.ThreadPool#execute(com.dortaria.diffusion.api.threads.RunnableTask)
     */
    @Override
    public final void execute(RunnableTask runnable) throws APIException {
        try {
            // When the executor can neither run nor queue the task, it calls rejectedExecution
            // below. Anything thrown there is wrapped here.
            theThreadPoolExecutor.execute(runnable);
        } catch (Throwable e) {
            throw new APIException(this + " failed to execute " + runnable, e);
        }
    }

    /**
     * @see com.dortaria.diffusion.api.threads.ThreadPool#shutdown()
     */
    @Override
    public final void shutdown() {
        try {
            // Queued tasks still run. Later submissions reach rejectedExecution, which ignores
            // them because the executor is shut down.
            theThreadPoolExecutor.shutdown();
        } catch (Throwable e) {
            // Really can't do anything about this.
            e.printStackTrace();
        }
    }

    /**
     * @see java.util.concurrent.RejectedExecutionHandler#rejectedExecution(java.lang.Runnable,
     *      java.util.concurrent.ThreadPoolExecutor)
     */
    @Override
    public final void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
        // After shutdown, tasks are dropped silently. The cast holds for tasks from execute, which
        // accepts only RunnableTask.
        if (!executor.isShutdown()) {
            try {
                getRejectionHandlerToUse().rejectedExecution((RunnableTask) runnable, this);
            } catch (Exception e) {
                // Rethrown so that execute reports the handler's failure as an APIException.
                throw new RejectedExecutionException("Unable to execute " + runnable, e);
            }
        }
    }

    /**
     * @see com.dortaria.diffusion.api.threads.ThreadPool#getActiveCount()
     */
    @Override
    public final int getActiveCount() {
        return getThreadPoolExecutor().getActiveCount();
    }

    /**
     * @see com.dortaria.diffusion.api.threads.ThreadPool#getLargestSize()
     */
    @Override
    public final int getLargestSize() {
        return getThreadPoolExecutor().getLargestPoolSize();
    }

    /**
     * @see com.dortaria.diffusion.api.threads.ThreadPool#getSize()
     */
    @Override
    public final int getSize() {
        return getThreadPoolExecutor().getPoolSize();
    }

    /**
     * @see com.dortaria.diffusion.api.threads.ThreadPool#getQueueSize()
     */
    @Override
    public final int getQueueSize() {
        return getThreadPoolExecutor().getQueue().size();
    }

    /**
     * @see com.dortaria.diffusion.api.threads.ThreadPool#isNotifying()
     */
    @Override
    public final boolean isNotifying() {
        // This pool has no notification support, so the threshold getters always return 0.
        return false;
    }

    /**
     * @see com.dortaria.diffusion.api.threads.ThreadPool#getQueueUpperThreshold()
     */
    @Override
    public final int getQueueUpperThreshold() {
        return 0;
    }

    /**
     * @see com.dortaria.diffusion.api.threads.ThreadPool#getQueueLowerThreshold()
     */
    @Override
    public final int getQueueLowerThreshold() {
        return 0;
    }

    /**
     * @see com.dortaria.diffusion.api.threads.ThreadPool#getTaskCount()
     */
    @Override
    public final long getTaskCount() {
        return getThreadPoolExecutor().getTaskCount();
    }

    /**
     * @see com.dortaria.diffusion.api.threads.ThreadPool#setCoreSize(int)
     */
    @Override
    public final void setCoreSize(int corePoolSize) {
        super.setCoreSize(corePoolSize);

        try {
            // Exceptions from the executor, such as a size it refuses, are ignored. The base class
            // keeps the value it stored either way.
            theThreadPoolExecutor.setCorePoolSize(getCoreSize());
        } catch (Throwable t) {
            // Really can't do anything about this.
        }
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void setMaximumSize(int maximumPoolSize) {
        super.setMaximumSize(maximumPoolSize);

        try {
            // Exceptions from the executor are ignored, as for the core size.
            theThreadPoolExecutor.setMaximumPoolSize(getMaximumSize());
        } catch (Throwable t) {
            // Really can't do anything about this.
        }
    }

    /**
     * @see com.dortaria.diffusion.api.threads.ThreadPool#setKeepAlive(long)
     */
    @Override
    public final void setKeepAlive(long keepAliveTime) {
        super.setKeepAlive(keepAliveTime);

        try {
            // Exceptions from the executor are ignored, as for the core size.
            theThreadPoolExecutor.setKeepAliveTime(getKeepAlive(), TimeUnit.MILLISECONDS);
        } catch (Throwable t) {
            // Really can't do anything about this.
        }
    }

    /**
     * @see com.dortaria.diffusion.api.threads.ThreadPool#setNotificationHandler(com.dortaria.diffusion.api.threads.ThreadPoolNotificationHandler,
     *      int, int)
     */
    @Override
    public final void setNotificationHandler(ThreadPoolNotificationHandler handler,
                                             int lowerQueueThreshold,
                                             int upperQueueThreshold)
        throws APIException {
        // Always fails, even for a null handler.
        throw new APIException(this + " does not support notification handlers");
    }

    /**
     * @see com.dortaria.diffusion.api.threads.ThreadPool#getNotificationHandler()
     */
    @Override
    public final ThreadPoolNotificationHandler getNotificationHandler() {
        return null;
    }
}
