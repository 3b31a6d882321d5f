/*
 * Owns the client's two thread pools: a one-thread scheduled background executor and an inbound
 * message pool, both created in start and torn down in stop. The PostConstruct and PreDestroy
 * annotations tie start and stop to the container lifecycle. The getters read the volatile fields
 * and throw IllegalStateException until start has published them. Callers of the background pool
 * get the SafeScheduledExecutorService wrapper, while stop shuts down the executor it wraps.
 */
package com.dortaria.diffusion.client.impl;

import com.dortaria.diffusion.threads.APIThreadPoolManager;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPoolImpl;
import com.dortaria.diffusion.util.concurrent.threads.LoggingExecutorFactory;
import com.dortaria.diffusion.util.concurrent.threads.SafeScheduledExecutorService;
import com.dortaria.diffusion.util.concurrent.threads.ThreadFactoryImpl;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import net.jcip.annotations.ThreadSafe;

/**
 * Client support for thread pools.
 *
 */
@ThreadSafe
public final class ClientThreadPools implements CommonThreadPools {

    /**
     * The background pool.
     */
    private volatile ScheduledExecutorService backgroundThreadPool;

    /**
     * The background pool.
     */
    private volatile SafeScheduledExecutorService scheduledExecutorService;

    /**
     * The thread pool for inbound messages.
     */
    private volatile ExecutionPoolImpl inboundThreadPool;

    @SuppressWarnings("javadoc")
    @PostConstruct
    public void start() {
        final String backgroundPoolName = "Client Background";

        final ScheduledThreadPoolExecutor executor = new LoggingExecutorFactory()
            .newScheduledExecutorService(
                backgroundPoolName,
                1,
                new ThreadFactoryImpl(backgroundPoolName));

        backgroundThreadPool = executor;
        scheduledExecutorService = new SafeScheduledExecutorService(executor);
        inboundThreadPool = APIThreadPoolManager.createInboundThreadPool();
        inboundThreadPool.start();
    }

    @SuppressWarnings("javadoc")
    @PreDestroy
    public void stop() {
        // shutdownNow interrupts running tasks and drops queued ones; the fields are not cleared
        // afterwards, so the getters keep returning the stopped pools.
        backgroundThreadPool.shutdownNow();
        inboundThreadPool.stop();
    }

    @Override
    public ScheduledExecutorService getBackgroundThreadPool() {
        // Copying the volatile field to a local means the null check and the return see the same
        // value; the caller gets the wrapper, not the raw executor.
        final SafeScheduledExecutorService result = scheduledExecutorService;
        if (result == null) {
            throw new IllegalStateException("Not started");
        }
        return result;
    }

    @Override
    public ExecutionPool getInboundThreadPool() {
        final ExecutionPool result = inboundThreadPool;
        if (result == null) {
            throw new IllegalStateException("Not started");
        }
        return result;
    }
}
