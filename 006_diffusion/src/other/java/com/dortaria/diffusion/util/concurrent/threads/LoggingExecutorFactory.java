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
 * Factory to create {@link java.util.concurrent.ExecutorService
 * ExecutorService} instances that exhibit appropriate logging of task
 * failures.
 *
 */
public final class LoggingExecutorFactory {

    /**
     * Default log target.
     */
    private static final Logger LOG = LoggerFactory.getLogger(
        LoggingExecutorFactory.class);

    /**
     * Target for logging information about completed task.
     */
    private final Logger logger;

    /**
     * Public constructor. Logs to the default logger.
     */
    public LoggingExecutorFactory() {
        this(LOG);
    }

    /**
     * Primary constructor.
     *
     * @param logger destination log target for events.
     */
    LoggingExecutorFactory(Logger logger) {
        this.logger = logger;
    }

    /**
     * Creates a new {@link java.util.concurrent.ExecutorService
     * ExecutorService} based on {@link
     * java.util.concurrent.ScheduledThreadPoolExecutor
     * ScheduledThreadPoolExecutor}. After each task has executed, a failure
     * of the task is logged as an error, a cancellation is logged at trace
     * level and an interruption is logged at debug level.
     *
     * @param logContext identification string used in logs
     * @param corePoolSize the number of threads to keep in the pool, even if
     * they are idle.
     * @param threadFactory the factory to use when the executor creates a new
     * thread.
     * @param handler the handler to use when execution is blocked because the
     * thread bounds and queue capacities are reached.
     * @return a new ScheduledThreadPoolExecutor that logs task outcomes
     */
    public ScheduledThreadPoolExecutor newScheduledExecutorService(
        final String logContext,
        final int corePoolSize,
        final ThreadFactory threadFactory,
        final RejectedExecutionHandler handler) {
        // Every task submitted through the returned executor is wrapped by decorateTask, so
        // afterExecute can inspect its outcome.
        return new LoggingScheduledThreadPoolExecutor(
            logContext, corePoolSize, threadFactory, handler);
    }

    /**
     * Implementation that catches and logs appropriately.
     */
    final class LoggingScheduledThreadPoolExecutor
        extends ScheduledThreadPoolExecutor {

        /**
         * This is the first argument of every log line, so the output of different executors can
         * be told apart.
         */
        private final String logContext;

        public LoggingScheduledThreadPoolExecutor(
            String logContext, int corePoolSize, ThreadFactory threadFactory,
            RejectedExecutionHandler handler) {
            super(corePoolSize, threadFactory, handler);
            this.logContext = logContext;
        }

        /**
         * Wraps scheduled runnables, keeping the submitted runnable so a failure can be logged
         * against it.
         */
        @Override
        protected <V>
            RunnableScheduledFuture<V> decorateTask(
                Runnable runnable, RunnableScheduledFuture<V> task) {
            return createLoggingFutureTask(runnable, task);
        }

        /**
         * Callables are wrapped the same way as runnables, so both kinds of submission get the
         * same outcome logging.
         */
        @Override
        protected <V>
            RunnableScheduledFuture<V> decorateTask(
                Callable<V> callable, RunnableScheduledFuture<V> task) {
            return createLoggingFutureTask(callable, task);
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            // Tasks run here are futures, which capture the task's exception, so t is expected to
            // be null. Failures are found through get() instead.
            super.afterExecute(r, t);
            assert t == null;
            // This is an exact class check: only tasks wrapped by decorateTask are inspected, and
            // anything else is ignored.
            if (r.getClass() != LoggingFutureTask.class) {
                return;
            }
            final LoggingFutureTask<?, ?> f = (LoggingFutureTask<?, ?>) r;
            try {
                // Checking isDone first keeps get() from blocking the worker thread. A periodic
                // task that is rescheduled is not done, so it is skipped until it fails or is
                // cancelled.
                if (f.isDone()) {
                    f.get();
                }
            }
            catch (final ExecutionException e) {
                // The guard avoids looking up the localized message when error logging is off.
                if (logger.isErrorEnabled()) {
                    // The cause is logged rather than the ExecutionException, so the trace shows
                    // the task's own failure.
                    final Throwable cause = e.getCause();
                    logger.error(
                        I18nUtils.getText("THREADS_EXECUTOR_TASK_EXCEPTION"),
                        logContext, f.getRawTask(), cause);
                }
            }
            catch (final CancellationException e) {
                // Cancellation is a normal outcome, so it is logged only at trace level.
                logger.trace("{}: {} was cancelled", logContext, f);
            }
            catch (final InterruptedException e) {
                logger.debug("{}: {} was interrupted while processing",
                             logContext, f, e);
                // Catching InterruptedException cleared the thread's interrupt status. Setting it
                // again lets the pool thread still observe the interrupt.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * A task factory with managed logging.
     *
     * @param <V> return type of the callable.
     * @param task raw task
     * @param future the actual task to perform
     */
    static <V, T> LoggingFutureTask<V, T> createLoggingFutureTask(
        T task, RunnableScheduledFuture<V> future) {
        return new LoggingFutureTask<V, T>(task, future);
    }

    /**
     * The decorating {@link java.util.concurrent.RunnableFuture
     * RunnableFuture} implementation.
     *
     * @param <V> return type.
     *
     */
    @Immutable
    static final class LoggingFutureTask<V, T>
        implements RunnableScheduledFuture<V> {

        /**
         * Used only for logging and getRawTask; it is never run through this wrapper.
         */
        private final T rawTask;
        private final RunnableScheduledFuture<V> delegate;

        LoggingFutureTask(
            T task, RunnableScheduledFuture<V> future) {
            this.delegate = future;
            this.rawTask = task;
        }

        public T getRawTask() {
            return this.rawTask;
        }

        /**
         * All scheduling and completion behaviour is delegated. The wrapper adds no state beyond
         * the raw task.
         */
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
            // Queue ordering is the delegate's, so the wrapper is scheduled exactly as the
            // unwrapped task would be.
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
        public V get(long timeout, TimeUnit unit) throws InterruptedException,
            ExecutionException, TimeoutException {
            return delegate.get(timeout, unit);
        }

        @Override
        public String toString() {
            // The done and cancelled flags are read from the delegate at call time, so the text
            // shows the state when it is logged.
            return String.format(
                "%s(%s, done=%s, cancelled=%s)", this.getClass()
                    .getSimpleName(),
                this.rawTask,
                this.delegate.isDone(),
                this.delegate.isCancelled());
        }

        @Override
        public int hashCode() {
            return delegate.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            return o == this || delegate.equals(o);
        }
    }
}
