package com.dortaria.diffusion.util.concurrent.threads;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;

/**
 *
 * A thread factory useful for providing a human friendly way to track the origins of a thread
 * being created
 *
 */
public final class ThreadFactoryImpl implements ThreadFactory {

    private static final Thread.UncaughtExceptionHandler UNCAUGHT_HANDLER = new UncaughtExceptionLogger();

    private final String prefix;

    private final AtomicInteger id = new AtomicInteger();

    private final BiFunction<Runnable, String, Thread> threadConstructor;

    /**
     * Return a new instance using the supplied prefix to name each thread follow by an
     * autoincrementing id separated by an underscore, e.g. username Thread_1
     *
     * Uses FastThreadLocalThread as a default.
     *
     * @param name the thread name prefix
     */
    public ThreadFactoryImpl(String name) {
        // FastThreadLocalThread lets FastThreadLocal take its fast path, and
        // WaitProtectedCompletableFuture treats these threads as managed.
        this(name, FastThreadLocalThread::new);
    }

    /**
     * Return a new instance using the supplied constructor to create Threads
     *
     * @param name the thread name prefix
     * @param threadConstructor to consume the Runnable and thread name
     */
    public ThreadFactoryImpl(String name, BiFunction<Runnable, String, Thread> threadConstructor) {
        this.threadConstructor = threadConstructor;
        prefix = name +" Thread_";
    }

    /**
     * Create a new thread with an incremented id from the prefix supplied upon creation
     */
    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = threadConstructor.apply(
            runnable,
            threadGroupPrefix() + prefix + id.getAndIncrement()
        );
        thread.setUncaughtExceptionHandler(UNCAUGHT_HANDLER);
        // Daemon, so pool threads never keep the JVM alive on their own.
        thread.setDaemon(true);
        return thread;
    }

    // Only add a thread group prefix if it isn't main
    private static String threadGroupPrefix() {
        // The group is that of the calling thread, so the name depends on who creates the thread.
        String name = Thread.currentThread().getThreadGroup().getName();
        return "main".equals(name) ? "" : name + "-";
    }
}
