/*
 * Owns the client's single background scheduled executor: start builds it, getBackgroundThreadPool
 * hands out a wrapper around it, and stop shuts down the underlying executor. start must run
 * before the other two methods, because until then both fields are null, so stop would throw
 * NullPointerException and the getter would return null.
 */
package com.dortaria.diffusion.client.impl;

import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.diffusion.util.concurrent.threads.LoggingExecutorFactory;
import com.dortaria.diffusion.util.concurrent.threads.SafeScheduledExecutorService;
import com.dortaria.diffusion.util.concurrent.threads.ThreadFactoryImpl;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

final class ClientThreadPoolManager implements CommonThreadPools {

    // single-threaded background pool used by the client library
    private volatile ScheduledExecutorService backgroundThreadPool;
    /**
     * Wraps the same executor that backgroundThreadPool holds. Callers receive this wrapper, while
     * stop acts on the raw executor.
     */
    private volatile SafeScheduledExecutorService scheduledExecutorService;

    @PostConstruct
    public void start() {
        String poolName = "Client Background";
        // Under AbortPolicy, any task the executor rejects, such as one submitted after stop,
        // makes the submit call throw RejectedExecutionException.
        ScheduledThreadPoolExecutor executor = new LoggingExecutorFactory().newScheduledExecutorService(
                poolName,
                1,
                new ThreadFactoryImpl(
                        poolName,
                        2),
                new ThreadPoolExecutor.AbortPolicy());
        backgroundThreadPool = executor;
        scheduledExecutorService = new SafeScheduledExecutorService(executor);
    }

    @PreDestroy
    public void stop() {
        // here we are trying to be as forceful as possible.
        backgroundThreadPool.shutdownNow();
    }

    @Override
    public ScheduledExecutorService getBackgroundThreadPool() {
        return scheduledExecutorService;
    }
}
