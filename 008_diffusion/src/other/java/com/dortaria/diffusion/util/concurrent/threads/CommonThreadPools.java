package com.dortaria.diffusion.util.concurrent.threads;

import com.dortaria.diffusion.utils.ConfigurationUtils;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Core thread pools shared by Diffusion.
 *
 */
public interface CommonThreadPools {
    /**
     * The timeout used when waiting for a thread to join.
     */
    int THREAD_JOIN_TIMEOUT_MS = ConfigurationUtils.getIntegerSystemProperty(
            "diffusion.thread_join_timeout",
            10_000);

    /**
     * A pool for use by threads performing outbound I/O. and other tasks that can be scheduled on a background pool.
     */
    ScheduledExecutorService getBackgroundThreadPool();

    /**
     * This is the pool for use by tasks that are handling inbound I/O. The scheduling of
     * the tasks is similar to that of {@link #getDefaultInboundThreadPool()}.
     *
     * @param sessionID to use to calculate the thread affinity
     * @return the pool to be used for handling inbound I/O (non-null)
     */
    ExecutionPool getInboundThreadPool(String sessionID);

    /**
     * This is the pool for use by tasks that are handling inbound I/O. Tasks scheduled with the
     * same {@code key} value will be scheduled to the same thread. Only one thread is allocated per key.
     * In some circumstances it may be that sessionId's are not available, requiring an alternative default
     * strategy.
     *
     * @return the pool to be used for handling inbound I/O (non-null)
     */
    ExecutionPool getDefaultInboundThreadPool();
}
