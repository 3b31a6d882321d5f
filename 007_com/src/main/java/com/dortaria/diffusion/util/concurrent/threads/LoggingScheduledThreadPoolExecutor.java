package com.dortaria.diffusion.util.concurrent.threads;

import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;

/**
 * A {@link ScheduledThreadPoolExecutor} that logs uncaught exceptions.
 *
 */
public final class LoggingScheduledThreadPoolExecutor extends ScheduledThreadPoolExecutor {

    private static final Logger LOG = I18nLogger.getLogger(LoggingScheduledThreadPoolExecutor.class);

    private final String logContext;

    /**
     * Creates a new {@link LoggingScheduledThreadPoolExecutor} with the
     * given properties.
     *
     * @param logContext the context to use in log messages
     * @param corePoolSize the number of threads to keep in the pool, even if they are idle,
     * unless {@code allowCoreThreadTimeOut} is set
     * @param threadFactory the factory to use when the executor creates a new thread
     */
    public LoggingScheduledThreadPoolExecutor(
            String logContext,
            int corePoolSize,
            ThreadFactory threadFactory) {
        super(corePoolSize, threadFactory);
        this.logContext = logContext;
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        // ScheduledThreadPoolExecutor wraps every task in a FutureTask, which captures exceptions.
        // So t is null and the cast below holds.
        super.afterExecute(r, t);
        assert t == null; // should be wrapped already.

        final FutureTask<?> f = (FutureTask<?>) r;
        try {
            // A periodic task that ran normally is not done, and get() would block on it. get() is
            // only called once the task is complete.
            if (f.isDone()) {
                f.get();
            }
        } catch (ExecutionException e) {
            if (LOG.isErrorEnabled()) {
                final Throwable cause = e.getCause();
                LOG.error("THREADS_EXECUTOR_TASK_EXCEPTION",
                        logContext,
                        cause); // we already have a good trace
            }
        } catch (CancellationException e) {
            LOG.trace("{}: {} was cancelled", logContext, f);
        } catch (InterruptedException e) {
            LOG.debug("{}: {} was interrupted while processing", logContext, f, e);
            // The interrupt status is restored so that the pool thread can still see it.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public String toString() {
        return logContext + ":" + super.toString();
    }
}
