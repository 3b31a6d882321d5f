/*
 * Creates ScheduledThreadPoolExecutor instances that check each task's future after it runs and
 * log a failed task's cause under a context name, so exceptions captured by the executor are not
 * silently lost. The package-private constructor lets a different logger receive those messages in
 * place of the class logger.
 */
package com.dortaria.diffusion.util.concurrent.threads;

import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;

/**
 * Factory for ExecutorServices that automatically log errors.
 *
 */
public final class LoggingExecutorFactory {

    private final static Logger LOG = I18nLogger.getLogger(LoggingExecutorFactory.class);

    private final Logger logger;

    public LoggingExecutorFactory() {
        this(LOG);
    }

    /*package*/ LoggingExecutorFactory(Logger logger) {
        this.logger = logger;
    }

    /**
     * Create a new scheduled executor with logging of exceptions.
     *
     * @param logContext        name of the executor task context for logging
     * @param coreThreadPoolsize expected number of threads
     * @param threadFactory     factory that creates the threads
     * @return new scheduled executor service
     */
    public ScheduledThreadPoolExecutor newScheduledExecutorService(
        String logContext,
        int coreThreadPoolsize,
        ThreadFactory threadFactory) {
        return new LoggingScheduledThreadPoolExecutor(logContext, coreThreadPoolsize, threadFactory);
    }

    final class LoggingScheduledThreadPoolExecutor
        extends ScheduledThreadPoolExecutor {

        private final String logContext;

        LoggingScheduledThreadPoolExecutor(String logContext,
                                           int coreThreadPoolsize,
                                           ThreadFactory threadFactory) {
            super(coreThreadPoolsize, threadFactory);
            this.logContext = logContext;
        }


        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);

            // The executor wraps submitted work in futures that capture any exception, so t is
            // expected to be null here.
            assert t == null;

            FutureTask<?> f = (FutureTask) r;
            try {
                // get is only called on a done future, so it never blocks; a periodic task that
                // ran normally is rescheduled rather than done, so it is skipped.
                if (f.isDone()) {
                    f.get();
                }
            } catch (ExecutionException e) {
                if (logger.isErrorEnabled()) {
                    Throwable cause = e.getCause();
                    // Logs the task's own exception, not the ExecutionException wrapper around it.
                    logger.error("THREADS_EXECUTOR_TASK_EXCEPTION", logContext, cause);
                }
            } catch (CancellationException e) {
                // Cancellation is expected behaviour, so it is only traced.
                logger.trace("{}: {} was cancelled", logContext, f);
            } catch (InterruptedException e) {
                logger.debug("{}: {} was interrupted while processing", logContext, f, e);
                // Restores the worker thread's interrupt status, which catching the exception
                // cleared.
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public String toString() {
            // Prefixes the context name so log output shows which executor is meant.
            return this.logContext + ':' + super.toString();
        }
    }
}
