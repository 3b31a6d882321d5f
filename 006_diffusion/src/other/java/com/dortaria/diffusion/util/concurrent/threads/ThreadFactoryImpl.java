package com.dortaria.diffusion.util.concurrent.threads;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A custom {@link java.util.concurrent.ThreadFactory ThreadFactory} that is
 * used in all Diffusion thread pools.
 *
 */
public final class ThreadFactoryImpl implements ThreadFactory {

    /**
     * The prefix used for all thread names.
     */
    private final String prefix;

    /**
     * The priority to be set on any thread created.
     */
    private final int priority;

    /**
     * The number of threads created.
     */
    private final AtomicInteger id = new AtomicInteger();

    /**
     * The common {@link java.lang.Thread.UncaughtExceptionHandler
     * UncaughtExceptionHandler} for threads.
     */
    private final Thread.UncaughtExceptionHandler uncaughtHandler =
        new UncaughtExceptionLogger();

    /**
     * Constructor.
     *
     * @param name a suffix of the thread name that will be used.
     * @param priority the priority of created threads.
     */
    public ThreadFactoryImpl(String name, int priority) {
        // For name "Foo" the threads are named "Diffusion: Foo Thread_0", "Diffusion: Foo
        // Thread_1" and so on, counted per factory.
        prefix = "Diffusion: " + name + " Thread_";
        this.priority = priority;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Thread newThread(Runnable runnable) {
        // getAndIncrement gives each thread a distinct number even when threads are created
        // concurrently.
        final Thread thread = new Thread(runnable, prefix + id.getAndIncrement());
        thread.setPriority(priority);
        // A single handler instance is shared by every thread from this factory.
        thread.setUncaughtExceptionHandler(uncaughtHandler);
        // Daemon threads do not prevent the JVM from exiting.
        thread.setDaemon(true);
        return thread;
    }
}
