package com.dortaria.diffusion.util.concurrent.threads;

import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;

/**
 * A {@link ScheduledThreadPoolExecutor} that logs any exceptions that occur
 * during execution.
 *
 */
public final class LoggingScheduledThreadPoolExecutor extends ScheduledThreadPoolExecutor {
    private static final Logger LOG = I18nLogger.getLogger(LoggingScheduledThreadPoolExecutor.class);

    private final String logContext;

    public LoggingScheduledThreadPoolExecutor(
        String logContext,
        int corePoolSize,
        ThreadFactory threadFactory) {

        super(corePoolSize, threadFactory);
        this.logContext = logContext;
    }

    /**
     * Tasks run here are futures that capture their exceptions, so t is null. A failure is only
     * visible through the future's get().
     */
    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);

        assert t == null; // There should never be a throwable here. Log it below

        // Tasks run by a scheduled executor are always future tasks, so the cast is necessary
        @SuppressWarnings("squid:S1905")
        FutureTask<?> f = (java.util.concurrent.FutureTask<?>) r;

        try {
            // get() is called only when the task is done, so it never blocks. A periodic task that
            // ran normally is not done and is skipped. One that threw is done and gets logged.
            if (f.isDone()) {
                f.get();
            }
        }
        catch (ExecutionException e) {
            if (LOG.isErrorEnabled()) {
                Throwable cause = e.getCause();
                LOG.error("THREADS_EXECUTOR_TASK_EXCEPTION", logContext, cause);
            }
        }
        catch (CancellationException e) {
            LOG.trace("{}: {} was cancelled", logContext, f);
        }
        catch (InterruptedException e) {
            // Should never happen as isDone() is checked
            LOG.debug("{}: {} was interrupted while processing", logContext, f, e);
            // Restores the interrupt flag that get() cleared.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public String toString() {
        return logContext + ':' + super.toString();
    }
}
