/*
 * Creates daemon threads named by a fixed prefix plus a per-factory counter starting at 0, such as
 * "Diffusion: Inbound Thread_0", each reporting uncaught exceptions to one shared
 * UncaughtExceptionLogger.
 */
package com.dortaria.diffusion.util.concurrent.threads;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An implementation of {@link ThreadFactory}.
 */
public final class ThreadFactoryImpl implements ThreadFactory {

    private static final Thread.UncaughtExceptionHandler UNCAUGHT_HANDLER = new UncaughtExceptionLogger();

    private final String prefix;
    private final AtomicInteger id = new AtomicInteger();

    /**
     * Constructor.
     *
     * @param name the name for the factory
     */
    public ThreadFactoryImpl(String name) {
        this.prefix = "Diffusion: " + name + " Thread_";
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, this.prefix + this.id.getAndIncrement());
        thread.setUncaughtExceptionHandler(UNCAUGHT_HANDLER);
        // Daemon threads do not keep the JVM running at exit.
        thread.setDaemon(true);
        return thread;
    }

}
