package com.dortaria.diffusion.api.threads;

/**
 * Receives notifications about the queue of a {@link ThreadPool}.
 */
public interface ThreadPoolNotificationHandler {

    /**
     * Called when the queue reaches the registered upper threshold.
     *
     * @param threadPool the thread pool invoking the notification.
     */
    public void queueUpperThresholdReached(ThreadPool threadPool);

    /**
     * Called when the queue falls to the lower threshold.
     *
     * @param threadPool the thread pool invoking the notification.
     */
    public void queueLowerThresholdReached(ThreadPool threadPool);

    /**
     * Called when a job is rejected by the thread pool.
     *
     * @param threadPool the thread pool invoking the notification.
     */
    public void rejectedExecution(ThreadPool threadPool);
}
