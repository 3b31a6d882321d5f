package com.dortaria.diffusion.api.threads;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.management.Description;

/**
 * Represents a thread pool managed by the system.
 */
public interface ThreadPool {

    /**
     * Execute a runnable task in the thread pool.
     *
     * @param task the task to be executed.
     *
     * @throws APIException if the task could not be executed.
     */
    public void execute(RunnableTask task) throws APIException;

    /** @return the name of the thread pool. */
    public String getName();

    /** @return the thread priority. */
    public int getPriority();

    /**
     * @return the number of threads actively executing.
     */
    @Description("the number of threads actively executing")
    public int getActiveCount();

    /** @return the core size of the pool. */
    public int getCoreSize();

    /** @return the largest number of threads that have been created. */
    public int getLargestSize();

    /** @return the maximum allowed number of threads. */
    public int getMaximumSize();

    /** @return the current number of threads. */
    public int getSize();

    /** @return the current size of the task queue used by this pool. */
    @Description("the current size of the task queue used by this pool")
    public int getQueueSize();

    /** @return the maximum size of the task queue used by this pool. */
    public int getQueueMaximumSize();

    /** @return the total number of tasks scheduled for execution. */
    public long getTaskCount();

    /** @param corePoolSize the core size of the pool. */
    public void setCoreSize(int corePoolSize);

    /** @param maximumPoolSize the maximum number of threads to allow. */
    public void setMaximumSize(int maximumPoolSize);

    /**
     * @param time the maximum time that excess idle threads will wait for new
     *             tasks before terminating.
     */
    public void setKeepAlive(long time);

    /**
     * @return the maximum time that excess idle threads will wait for new
     *         tasks before terminating.
     */
    public long getKeepAlive();

    /**
     * Shut down the pool.
     */
    public void shutdown();

    /**
     * @return {@code true} if this thread pool has registered a notification handler.
     */
    public boolean isNotifying();

    /**
     * Returns the upper queue threshold for notification.
     *
     * @return the upper queue size threshold.
     */
    public int getQueueUpperThreshold();

    /**
     * Returns the lower queue threshold for notification.
     *
     * @return the lower queue size threshold.
     */
    public int getQueueLowerThreshold();

    /**
     * Set the notification handler.
     * @param handler  the handler to install.
     * @param upperQueueSizeThreshold   the upper queue size threshold.
     * @param lowerQueueSizeThreshold   the lower queue size threshold.
     * @throws APIException              if the given configuration is invalid.
     */
    public void setNotificationHandler(ThreadPoolNotificationHandler handler,
                                       int upperQueueSizeThreshold,
                                       int lowerQueueSizeThreshold) throws APIException;

    /**
     * @return the registered notification handler (or <code>null</code> if no handler
     *         has been installed).
     */
    public ThreadPoolNotificationHandler getNotificationHandler();

    /**
     * Set the rejection handler that handles work when the thread pool overflows.
     *
     * @param handler the rejection handler to use.
     */
    public void setRejectionHandler(ThreadPoolRejectionHandler handler);

    /**
     * @return the rejection handler registered with this thread pool.
     */
    public ThreadPoolRejectionHandler getRejectionHandler();
}
