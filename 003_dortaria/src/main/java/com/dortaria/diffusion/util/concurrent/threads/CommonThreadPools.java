package com.dortaria.diffusion.util.concurrent.threads;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Common thread pools
 */
public interface CommonThreadPools {
    /**
     * <p>Return the <b>shared</b> background {@link ScheduledExecutorService}
     * scheduled to perform long running, blocking or CPU intensive tasks.</p>
     *
     * <p><strong>It should be used sparingly
     * (e.g. only to wrap asynchronous APIs where the cost of creating a new
     * executor is excessive), and where no work involved could be minimised
     * such that the work could be performed directly by the calling
     * thread.</strong></p>
     *
     * @return the background thread pool
     */
    public ScheduledExecutorService getBackgroundThreadPool();

    /**
     * @return the thread pool for processing inbound events
     */
    ExecutionPool getInboundThreadPool();

    /**
     * @return the default thread pool for processing inbound events
     */
    default ExecutionPool getDefaultInboundThreadPool() {
        return getInboundThreadPool();
    }
}
