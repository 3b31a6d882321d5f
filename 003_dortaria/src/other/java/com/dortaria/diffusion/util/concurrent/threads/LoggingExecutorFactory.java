/*
 * Builds scheduled executors that wrap every scheduled or submitted task so that a task's failure
 * is logged. Each executor's decorateTask wraps the pool's future in a LoggingFutureTask that
 * keeps the caller's Runnable or Callable. After each run, afterExecute checks whether the wrapper
 * has finished and reads its outcome. A failure is logged at error level with the raw task and its
 * cause, a cancellation at trace level and an interruption at debug level. All executors made by
 * one factory log to that factory's logger.
 */
package com.dortaria.diffusion.util.concurrent.threads;

import com.dortaria.diffusion.logs.i18n.I18nUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for {@link ScheduledThreadPoolExecutor}s that log the source
 * of exceptions thrown by tasks submitted to them.
 */
public final class LoggingExecutorFactory {
    private static final Logger LOG = LoggerFactory.getLogger(LoggingExecutorFactory.class);
    /**
     * Read by the inner executor class, so every executor created by this factory writes to the
     * same logger.
     */
    private final Logger logger;

    /**
     * Create an instance for the default logger.
     */
    public LoggingExecutorFactory() {
        this(LOG);
    }

    /**
     * Create an instance for a logger.
     *
     * @param logger for failed tasks
     */
    LoggingExecutorFactory(Logger logger) {
        // Package-private constructor that lets callers in this package choose the logger that
        // receives task failures.
        this.logger = logger;
    }

    /**
     * Create a new {@link ScheduledThreadPoolExecutor}.
     *
     * @param logContext identifies the logging context for the executor
     * @param corePoolSize the core thread count
     * @param threadFactory the thread factory
     * @param handler the reject execution handler
     * @return the new executor
     */
    public ScheduledThreadPoolExecutor newScheduledExecutorService(
            String logContext,
            int corePoolSize,
            ThreadFactory threadFactory,
            RejectedExecutionHandler handler) {

        // Each call returns a new, separate executor; logContext is passed as the first argument
        // of every message that executor logs.
        return new LoggingScheduledThreadPoolExecutor(logContext, corePoolSize, threadFactory, handler);
    }

    /**
     * A non-static inner class, so that afterExecute can reach the enclosing factory's logger.
     */
    final class LoggingScheduledThreadPoolExecutor extends ScheduledThreadPoolExecutor {
        private final String logContext;

        public LoggingScheduledThreadPoolExecutor(
                String logContext,
                int corePoolSize,
                ThreadFactory threadFactory,
                RejectedExecutionHandler handler) {

            super(corePoolSize, threadFactory, handler);
            this.logContext = logContext;
        }

        /**
         * The executor calls this for each scheduled task, and the returned wrapper is what runs
         * and what afterExecute receives, which is why afterExecute can recognise it.
         */
        @Override
        protected <V> RunnableScheduledFuture<V> decorateTask(Runnable runnable, RunnableScheduledFuture<V> task) {

            return LoggingExecutorFactory.createLoggingFutureTask(runnable, task);
        }

        @Override
        protected <V> RunnableScheduledFuture<V> decorateTask(Callable<V> callable, RunnableScheduledFuture<V> task) {

            return LoggingExecutorFactory.createLoggingFutureTask(callable, task);
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);

            // The pool's future keeps any exception the task throws, so no throwable reaches this
            // point.
            assert t == null;

            // An exact class match; any other runnable passed here is ignored.
            if (r.getClass() != LoggingFutureTask.class) {
                return;
            }
            LoggingFutureTask<?, ?> f = (LoggingFutureTask<?, ?>) r;
            try {
                // A periodic task that completed a run without failing is not done, and get()
                // would block on it, so only finished tasks are queried. A periodic task that
                // throws becomes done, and its exception is logged here.
                if (f.isDone()) {
                    f.get();
                }
            }
            catch (final ExecutionException e) {
                if (logger.isErrorEnabled()) {
                    final Throwable cause = e.getCause();
                    // Logs the caller's raw task rather than the wrapper, together with the
                    // unwrapped cause.
                    logger.error(I18nUtils.getText("THREADS_EXECUTOR_TASK_EXCEPTION"),
                            logContext,
                            f.getRawTask(),
                            cause);
                }
            }
            catch (CancellationException e) {
                logger.trace("{}: {} was cancelled",
                        logContext,
                        f);
            }
            catch (InterruptedException e) {
                logger.debug("{}: {} was interrupted while processing",
                        logContext,
                        f,
                        e);
                // Restores the interrupt flag cleared by the catch so that the pool thread still
                // sees the interruption.
                Thread.currentThread().interrupt();
            }
        }

    }

    /**
     * Used by both decorateTask overloads, where T is the caller's Runnable or Callable.
     */
    static <V, T> LoggingFutureTask<V, T> createLoggingFutureTask(T task, RunnableScheduledFuture<V> future) {

        return new LoggingFutureTask<>(task, future);
    }

    /**
     * A wrapper around a {@link RunnableScheduledFuture} that allows the
     * raw task to be obtained in case we want to see what the actual task
     * being logged is.
     *
     * @param <V> the result type
     * @param <T> the task type
     */
    @Immutable
    static final class LoggingFutureTask<V, T> implements RunnableScheduledFuture<V> {
        /**
         * Used only by getRawTask and toString; all scheduling behaviour is forwarded to the
         * delegate.
         */
        private final T rawTask;
        private final RunnableScheduledFuture<V> delegate;

        /**
         * Create an instance.
         *
         * @param task the raw task
         * @param future the future
         */
        LoggingFutureTask(T task, RunnableScheduledFuture<V> future) {
            this.delegate = future;
            this.rawTask = task;
        }

        /**
         * @return the raw task
         */
        public T getRawTask() {
            return rawTask;
        }

        @Override
        public long getDelay(TimeUnit unit) {

            return delegate.getDelay(unit);
        }

        @Override
        public void run() {

            delegate.run();
        }

        @Override
        public boolean isPeriodic() {

            return delegate.isPeriodic();
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {

            return delegate.cancel(mayInterruptIfRunning);
        }

        @Override
        public int compareTo(Delayed o) {

            // Ordering in the executor's delay queue comes entirely from the delegate's
            // comparison.
            return delegate.compareTo(o);
        }

        @Override
        public boolean isCancelled() {

            return delegate.isCancelled();
        }

        @Override
        public boolean isDone() {

            return delegate.isDone();
        }

        @Override
        public V get() throws InterruptedException, ExecutionException {

            return delegate.get();
        }

        @Override
        public V get(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {

            return delegate.get(timeout, unit);
        }

        @Override
        public String toString() {

            // Formats as, for example, "LoggingFutureTask(myTask, done=true, cancelled=false)".
            return String.format("%s(%s, done=%s, cancelled=%s)",
                getClass().getSimpleName(),
                rawTask,
                delegate.isDone(),
                delegate.isCancelled());
        }

        @Override
        public int hashCode() {

            // Uses the delegate's hash, so a wrapper hashes like the delegate that equals accepts.
            return delegate.hashCode();
        }

        @Override
        public boolean equals(Object o) {

            return o == this || delegate.equals(o);
        }
    }

}
