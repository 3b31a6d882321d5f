/*
 * Collects the server's thread pools behind ServerThreadPools. It wraps the shared background
 * executor, fetches the default inbound pool at construction, and builds its own file-completion
 * pool. Named inbound pools are resolved through the ExecutionPoolManager, which caches them. The
 * file-completion pool is the one this class shuts down.
 */
package com.dortaria.diffusion.threads;

import com.dortaria.diffusion.api.config.ThreadsConfig;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;
import com.dortaria.diffusion.util.concurrent.threads.LoggingScheduledThreadPoolExecutor;
import com.dortaria.diffusion.util.concurrent.threads.SafeScheduledExecutorService;
import com.dortaria.diffusion.util.concurrent.threads.ThreadFactoryImpl;
import com.dortaria.diffusion.utils.ConfigurationUtils;
import org.picocontainer.Disposable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import net.jcip.annotations.Immutable;

/**
 * Manages a number of thread pools for the server.
 *
 */
@Immutable
public final class ServerThreadPoolManager implements ServerThreadPools, Disposable {
    // The size of the file completion thread pool.
    private static final int FILE_WRITE_POOL_SIZE =
        ConfigurationUtils.getIntegerSystemProperty(
            "diffusion.file_write_thread_pool.size", 2
        );

    private final ExecutionPoolManager executionPoolManager;
    private final ExecutionPool defaultInboundThreadPool;
    private final ScheduledExecutorService theBackgroundPool;
    private final ScheduledThreadPoolExecutor fileCompletionPool;
    private final ExecutorService fileCompletionExecutor;

    public ServerThreadPoolManager(
        ThreadsConfig configuration,
        ExecutionPoolManager executionPoolManager,
        BackgroundThreadPoolImpl backgroundThreadPool) {
        this.executionPoolManager = executionPoolManager;

        // Callers only ever receive the background pool through a SafeScheduledExecutorService
        // wrapper, never the raw executor.
        theBackgroundPool =
            new SafeScheduledExecutorService(
                backgroundThreadPool.getScheduledExecutorService());

        // Fetching the default pool here means that if the configured inbound pool name is
        // undefined, construction fails with IllegalStateException from the execution pool
        // manager.
        defaultInboundThreadPool =
            executionPoolManager.getInboundThreadPool(configuration.getInboundPool());

        // The pool size comes from the diffusion.file_write_thread_pool.size system property,
        // which defaults to 2. Its threads take their names from "FileWriteThreadPool".
        fileCompletionPool = new LoggingScheduledThreadPoolExecutor(
            "FileCompletionThreadPool",
            FILE_WRITE_POOL_SIZE,
            new ThreadFactoryImpl("FileWriteThreadPool"));

        // The raw executor is kept so that dispose can shut it down, while callers see only the
        // wrapper.
        fileCompletionExecutor =
            new SafeScheduledExecutorService(fileCompletionPool);
    }

    @Override
    public void dispose() {
        // Only the file completion thread pool needs to be stopped;
        // the others are owned and stopped by a different manager
        fileCompletionPool.shutdown();
    }

    @Override
    public ScheduledExecutorService getBackgroundThreadPool() {
        return theBackgroundPool;
    }

    @Override
    public ExecutionPool getInboundThreadPool(String poolName) {
        // A null name returns the cached default without taking the manager's lock. Any other name
        // goes through the manager, and passing the default's own name returns that same cached
        // instance.
        if (poolName == null) {
            return defaultInboundThreadPool;
        }

        return executionPoolManager.getInboundThreadPool(poolName);
    }

    @Override
    public ExecutionPool getDefaultInboundThreadPool() {
        return defaultInboundThreadPool;
    }

    /**
     * This method and getDefaultInboundThreadPool return the same pool.
     */
    @Override
    public ExecutionPool getInboundThreadPool() {
        return defaultInboundThreadPool;
    }

    @Override
    public ExecutorService getFileWriteThreadPool() {
        return fileCompletionExecutor;
    }
}
