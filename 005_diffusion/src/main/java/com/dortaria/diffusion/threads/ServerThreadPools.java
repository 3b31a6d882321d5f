package com.dortaria.diffusion.threads;

import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;

import java.util.concurrent.Executor;

/**
 * Thread pool manager for the Diffusion Servers.
 *
 */
public interface ServerThreadPools extends CommonThreadPools {

    /**
     * @return the thread pool for disc IO.
     */
    Executor getFileWriteThreadPool();

    /**
     * @param poolName the name of an inbound thread pool, or null for the
     *        default pool
     * @return the inbound thread pool
     */
    ExecutionPool getInboundThreadPool(String poolName);

    /**
     * @return the default inbound thread pool
     */
    ExecutionPool getDefaultInboundThreadPool();
}
