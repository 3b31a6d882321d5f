package com.dortaria.diffusion.threads;

import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.logs.I18nUtils;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of a background task thread pool. A background
 * thread pool is implemented using a {@link ScheduledThreadPoolExecutor}.
 * <br><br>
 * <b>Note</b> Background thread pools are always
 * unbounded meaning the maximum pool size and the queue size are
 * set to {@link Integer#MAX_VALUE}.
 *
 * @see JavaThreadPool
 */
public final class BackgroundThreadPool extends JavaThreadPool {

    /**
     * The class logger.
     */
    private static final Logger LOG =
        LoggerFactory.getLogger(BackgroundThreadPool.class);

    /**
     * Constructor that creates an unbounded task thread pool. This is
     * achieved by setting the maximum size and queue size values to the
     * maximum possible value ({@link Integer#MAX_VALUE}).
     * <br><br>
     * Background pools have a thread priority of 2 and no keep alive time.
     *
     * @param name The pool name. Must not be null or empty.
     * @param coreSize The core number of threads that should
     *                 be allocated to this pool. Must not be negative.
     * @throws APIException If this background thread pool could not be
     *                      created.
     */
    public BackgroundThreadPool(String name, int coreSize)
        throws APIException {
        // Priority 2 and keep alive 0 are fixed. The maximum and queue sizes only satisfy the base
        // checks, because the executor built below uses just coreSize.
        super(
            name,
            coreSize,
            Integer.MAX_VALUE,
            Integer.MAX_VALUE,
            2,
            0);
    }

    @Override
    protected ThreadPoolExecutor createThreadPoolExecutor(
        int coreSize,
        int maximumSize,
        int maximumQueueSize,
        long keepAliveTime)
        throws APIException {
        // Maximum size, queue size and keep alive are ignored. A ScheduledThreadPoolExecutor runs
        // with coreSize threads and an unbounded delay queue.
        return new BackgroundThreadPoolExecutor(coreSize, this);
    }

    /**
     * {@inheritDoc}
     * This operation is a no-op for background pools.
     *
     * @param maximumPoolSize This value is ignored.
     *
     * @see com.dortaria.diffusion.api.threads.ThreadPool#setMaximumSize(int)
     */
    @Override
    public void setMaximumSize(int maximumPoolSize) {
        // NO OP
    }

    /**
     * Obtain the actual underlying {@link ScheduledThreadPoolExecutor} for
     * this pool.
     *
     * @return The {@link ScheduledThreadPoolExecutor}.
     */
    private ScheduledThreadPoolExecutor getScheduledThreadPoolExecutor() {
        // The cast holds only while createThreadPoolExecutor keeps returning a
        // ScheduledThreadPoolExecutor.
        return (ScheduledThreadPoolExecutor) getThreadPoolExecutor();
    }

    /**
     * Obtain the scheduled executor service of this pool.
     *
     * @return The {@link ScheduledExecutorService}.
     */
    public ScheduledExecutorService getScheduledExecutorService() {
        return getScheduledThreadPoolExecutor();
    }

    /**
     * Create a scheduled task.
     *
     * @param command The command to schedule.
     * @param initialDelay The initial delay.
     * @param period The repetition period or the delay between executions.
     * @param unit The {@link TimeUnit} used to specify initialDelay and period.
     * @param isConstantRate TRUE to schedule the command at a fixed rate,
     *            FALSE to schedule the command to be executed with the
     *            specified delay between executions.
     *
     * @return The {@link java.util.concurrent.ScheduledFuture} for this task.
     *
     * @throws DiffusionException If the command could not be scheduled.
     */
    public ScheduledFuture<?> schedule(
        RunnableTask command,
        long initialDelay,
        long period,
        TimeUnit unit,
        boolean isConstantRate)
        throws DiffusionException {

        // Any Throwable is wrapped as a DiffusionException. This includes rejection after
        // shutdown, a null command or unit, and a period of zero or less.
        try {
            if (isConstantRate) {
                // Fixed rate measures from each scheduled start. With initialDelay 1 and period 5,
                // runs start at 1, 6 and 11, and a late run delays the next one rather than
                // overlapping it.
                return getScheduledThreadPoolExecutor().
                    scheduleAtFixedRate(
                        command,
                        initialDelay,
                        period,
                        unit);
            } else {
                // Fixed delay measures from the end of the previous run. With initialDelay 1,
                // period 5 and a run taking 2, runs start at 1, 8 and 15.
                return getScheduledThreadPoolExecutor().
                    scheduleWithFixedDelay(
                    command,
                    initialDelay,
                    period,
                    unit);
            }
        } catch (Throwable ex) {
            throw new DiffusionException(
                "Unable to schedule background task", ex);
        }
    }

    /**
     * Create a scheduled one off  task.
     *
     * @param command The command to run.
     * @param delay the delay before the task runs.
     * @param unit The {@link TimeUnit} used to specify delay.
     *
     * @return The {@link ScheduledFuture} for this task.
     *
     * @throws DiffusionException If the task could not be scheduled.
     */
    public ScheduledFuture<?> schedule(
        RunnableTask command,
        long delay,
        TimeUnit unit)
        throws DiffusionException {
        try {
            // A one-off task. The returned future can cancel it before the delay expires.
            return getScheduledThreadPoolExecutor().schedule(
                command,
                delay,
                unit);
        } catch (Throwable ex) {
            throw new DiffusionException(
                "Unable to schedule background task", ex);
        }
    }

    /**
     * The {@link ScheduledThreadPoolExecutor} for the background thread
     * pool. It logs any exception thrown by a completed task.
     */
    private class BackgroundThreadPoolExecutor
        extends ScheduledThreadPoolExecutor {

        /**
         * Constructor.
         *
         * @param coreSize The core thread pool size of this pool.
         * @param pool The background thread pool that sits over this
         *             executor and provides it with a thread factory
         *             and a rejection handler.
         */
        public BackgroundThreadPoolExecutor(
            int coreSize,
            JavaThreadPool pool) {

            // The pool serves as both the thread factory and the rejected execution handler.
            super(coreSize, pool, pool);
        }

        @Override
        protected void afterExecute(Runnable runnable, Throwable t) {
            // The superclass hook runs first, before any logging here.
            super.afterExecute(runnable, t);
            // Scheduled tasks are wrapped in a FutureTask, which captures the task's exception
            // itself. So t is normally null here, and the cause has to be read from the future.
            if (runnable instanceof FutureTask) {
                FutureTask<?> task = (FutureTask) runnable;
                // A periodic run that completes normally leaves the future not done. Only a
                // one-off task, or a periodic task that threw or was cancelled, reaches get(), and
                // get() on a done task does not block.
                if (task.isDone()) {
                    try {
                        // Attempt to find any throwable from the invocations
                        // of this task. This is done by calling get() which
                        // will raise  ExecutionException if the task has
                        // terminated by throwing an exception. Attempt to
                        // find the underlying cause of the exception.
                        ((FutureTask) runnable).get();
                    } catch (ExecutionException xE) {
                        // The task's own exception replaces the null passed in, so it gets logged
                        // below.
                        t = xE.getCause();
                    } catch (Exception xI) {
                        // Cancelled or interrupted; nothing to report
                    }
                }

                // Only FutureTask runnables reach this check. Any other runnable is never logged
                // here.
                if (t != null) {
                    // Report the issue. Scheduled tasks should handle any
                    // throwable themselves.
                    if (LOG.isErrorEnabled()) {
                        // The logged class name is that of the executor's future wrapper, not of
                        // the RunnableTask.
                        LOG.error(
                            I18nUtils.getText(
                                "THREADS_BACKGROUND_THREADPOOL_EXCEPTION"),
                            runnable.getClass().getName(),
                            t);
                    }
                }
            }
        }
    }
}
