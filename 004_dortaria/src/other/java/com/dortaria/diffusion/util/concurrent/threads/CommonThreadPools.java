package com.dortaria.diffusion.util.concurrent.threads;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Support for retrieving thread pools by type.
 */
public interface CommonThreadPools {

    /**
     * Thread pool for processing thread based inbound events.
     *
     * @return thread pool
     */
    ExecutionPool getInboundThreadPool();

    /**
     * Thread pool for statistics, logging etc. Nothing that will consume a lot of processing
     * time, except when required.
     *
     * @return thread pool
     */
    ScheduledExecutorService getBackgroundThreadPool();

}
