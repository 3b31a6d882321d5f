/*
 * Creates the client's background scheduler and looks up the shared inbound pool in start, then
 * hands them out through the getters until stop shuts the scheduler down. The getters throw
 * IllegalStateException while their field is still null, so start must run before either is used.
 * The annotations let a container call start after construction and stop before disposal.
 */
package com.dortaria.diffusion.client.impl;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.threads.ThreadPoolManager;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.diffusion.util.concurrent.threads.LoggingExecutorFactory;
import com.dortaria.diffusion.util.concurrent.threads.SafeScheduledExecutorService;
import com.dortaria.diffusion.util.concurrent.threads.ThreadFactoryImpl;

import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import net.jcip.annotations.ThreadSafe;

/**
 * Client thread pool manager. Provides access to the common thread pools for the
 * client.
 */
@ThreadSafe
public final class ClientThreadPoolManager
    implements CommonThreadPools {

    // Initialised in start and then used from different threads
    private volatile ScheduledExecutorService backgroundThreadPool;
    /**
     * Volatile so values written by start on one thread are seen by getters running on other
     * threads.
     */
    private volatile SafeScheduledExecutorService scheduledExecutorService;
    private volatile Executor inboundThreadPool;

    /**
     * Start the thread pools for the client.
     */
    @PostConstruct
    public void start() {
        final String poolName = "Client Background";
        final ScheduledThreadPoolExecutor executor =
                new LoggingExecutorFactory().newScheduledExecutorService(
                    poolName,
                    1,
                    new ThreadFactoryImpl(poolName, 2),
                    new ThreadPoolExecutor.AbortPolicy());

        // The raw executor is kept for stop, while callers only ever receive the wrapper built
        // next.
        backgroundThreadPool = executor;
        scheduledExecutorService = new SafeScheduledExecutorService(
            executor);

        try {
            inboundThreadPool = (Executor) ThreadPoolManager.getInstance().getInboundPool();
        }
        catch (APIException e) {
            // The background executor already exists at this point, so a failure here leaves it
            // assigned while the inbound pool stays null.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Shutdown the thread pools for the client.
     */
    @PreDestroy
    public void stop() {
        // Shuts down the executor that the wrapper handed out by getBackgroundThreadPool was built
        // on.
        backgroundThreadPool.shutdownNow();
    }

    @Override
    public ScheduledExecutorService getBackgroundThreadPool() {
        // Reading the volatile field once keeps the null check and the return on the same value.
        final SafeScheduledExecutorService result = scheduledExecutorService;
        if (result == null) {
            throw new IllegalStateException("Not started");
        }

        return result;
    }

    @Override
    public Executor getInboundThreadPool() {
        final Executor result = inboundThreadPool;
        if (result == null) {
            throw new IllegalStateException("Not started");
        }

        return result;
    }
}
