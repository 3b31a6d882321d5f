/*
 * Lists the thread pool attributes and operations offered for management, with each @Description
 * giving the text shown for it. BaseThreadPool implements it.
 */
package com.dortaria.diffusion.threads;

import com.dortaria.diffusion.management.Description;
import com.dortaria.diffusion.management.DocumentedMBean;

/**
 * Thread pool statistics
 *
 */
@Description("Management interface to basic thread pool")
@DocumentedMBean
public interface BaseThreadPoolMBean {

    @Description("The number of active threads")
    int getActiveCount();

    @Description("The number of threads to maintain")
    int getCoreSize();

    @Description("the largest number of threads that have simultaneously been in the pool")
    int getLargestSize();

    @Description("Maximum Pool Size")
    int getMaximumSize();

    @Description("The current number of threads in the pool")
    int getSize();

    @Description("The approximate total number of tasks that have ever been scheduled for execution")
    long getTaskCount();

    @Description("The size of the embedded task queue")
    int getQueueSize();

    /**
     * BackgroundThreadPool reports Integer.MAX_VALUE here and 0 for both thresholds below.
     */
    @Description("The maximum queue size that the task queue can reach")
    int getQueueMaximumSize();

    @Description("The upper queue size at which the notification handler will be notified")
    int getQueueUpperThreshold();

    @Description("The lower queue size at which the notification handler will be notified")
    int getQueueLowerThreshold();

    /**
     * BaseThreadPool ignores a negative size or one above the maximum size.
     */
    @Description("New core pool size")
    public abstract void setCoreSize(int corePoolSize);

    /**
     * In BaseThreadPool, 0 makes the maximum unbounded and a value below the core size is ignored;
     * BackgroundThreadPool ignores every call.
     */
    public abstract void setMaximumSize(int maximumPoolSize);

    @Description("keep alive time in milliseconds")
    public abstract long getKeepAlive();

    @Description("keep alive time in milliseconds")
    public abstract void setKeepAlive(long keepAliveTime);
}
