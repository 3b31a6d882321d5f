package com.dortaria.diffusion.threads;

import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;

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
}
