/*
 * Builds one scheduled thread pool, sized from the threads configuration, which other classes in
 * this package reach through the package-private accessor and which is shut down when the
 * container disposes it.
 */
package com.dortaria.diffusion.threads;

import com.dortaria.diffusion.api.config.ThreadsConfig;
import com.dortaria.diffusion.util.concurrent.threads.LoggingScheduledThreadPoolExecutor;
import com.dortaria.diffusion.util.concurrent.threads.ThreadFactoryImpl;
import org.picocontainer.Disposable;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * Thread pool for executing tasks in the background.
 *
 */
public final class BackgroundThreadPoolImpl implements Disposable {
    private final ScheduledThreadPoolExecutor executor;

    public BackgroundThreadPoolImpl(ThreadsConfig configuration) {
        executor = new LoggingScheduledThreadPoolExecutor(
            "BackgroundThreadPool",
            configuration.getBackgroundPoolSize(),
            new ThreadFactoryImpl("BackgroundThreadPool"));

        // Both policies are false, so on shutdown any delayed or periodic tasks still queued are
        // dropped rather than run.
        executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        executor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
    }

    ScheduledExecutorService getScheduledExecutorService() {
        return executor;
    }

    @Override
    public void dispose() {
        executor.shutdown();
    }
}
