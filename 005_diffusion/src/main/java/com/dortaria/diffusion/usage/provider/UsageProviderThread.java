package com.dortaria.diffusion.usage.provider;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;

/**
 * A thread on which usage provider tasks are run.
 */
public interface UsageProviderThread {

    /**
     * Execute a Runnable.
     * @param command The Runnable to run.
     * @throws RejectedExecutionException if the task cannot be accepted
     */
    void execute(Runnable command) throws RejectedExecutionException;

    /**
     * Schedule a Runnable.
     * @param command The Runnable to run.
     * @param delayInSeconds The delay in seconds.
     * @return ScheduledFuture
     * @throws RejectedExecutionException if the task cannot be accepted
     */
    ScheduledFuture<?> schedule(Runnable command, long delayInSeconds) throws RejectedExecutionException;

    /**
     * Release resources and stop the thread
     */
    void close();
}
