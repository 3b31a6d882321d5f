package com.dortaria.diffusion.api.threads;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.scheduling.Scheduler;
import com.dortaria.diffusion.threads.ThreadPoolManager;
import com.dortaria.diffusion.util.concurrent.threads.UncaughtExceptionLogger;

import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * A static class that can be used to setup {@link ThreadPool}s and run short
 * lived tasks within Diffusion
 */
public final class ThreadService {

    private static final Logger LOG = I18nLogger.getLogger(ThreadService.class);

    /* Provide a mechanism to bootstrap the scheduler */
    private static Scheduler scheduler = new com.dortaria.diffusion.scheduling.Scheduler() {

        @Override
        public Schedule schedule(String name, String frequency, Runnable runnable) {
            // Until bootstrap installs a real scheduler, every cron schedule call fails here.
            // schedule(String, String, RunnableTask) only converts IllegalArgumentException, so
            // this UnsupportedOperationException reaches the caller unwrapped.
            throw new UnsupportedOperationException("Scheduler is unavailable outside of the Diffusion server");
        }
    };

    /**
     * Cron fields are minute, hour, day of month, month and day of week, so this runs at minute 0
     * of hour 0 every day.
     */
    public static final String SCHEDULE_DAILY = "0 0 * * *";
    /**
     * Every field is a wildcard, so this fires once a minute.
     */
    public static final String SCHEDULE_EVERY_MINUTE = "* * * * *";

    /**
     * Replaces the scheduler used by all later calls to schedule(String, String, RunnableTask).
     */
    public static void bootstrap(Scheduler scheduler) {
        ThreadService.scheduler = scheduler;
    }

    /**
     * Private, so the class is only used through its static methods.
     */
    private ThreadService() {
        // does nothing
    }

    /**
     * @return a {@link ThreadPool} accessor by its pool name, or null if a {@link ThreadPool} could not be found
     */
    public static ThreadPool getThreadPool(String poolName) {
        return ThreadPoolManager.getInstance().getThreadPool(poolName);
    }

    /**
     * @return all available {@link ThreadPool} instances
     */
    public static List<ThreadPool> getThreadPools() {
        return ThreadPoolManager.getInstance().getPools();
    }

    /**
     * Creates a new {@link ThreadPool} with the specified parameters
     *
     * @param name name of the pool, used to identify it in logs and to obtain it later via {@link #getThreadPool(String)}
     * @param coreSize initial number of threads in the pool
     * @param maxSize maximum number of threads in the pool, no more threads will be created
     * @param queueSize number of tasks submitted to the pool to queue up before threads are created
     * @param priority ignored
     * @return the new {@link ThreadPool}
     * @throws APIException if the thread pool cannot be created per the parameters
     */
    public static ThreadPool createThreadPool(String name, int coreSize, int maxSize, int queueSize, int priority) throws APIException {
        // ignore priority for now
        return ThreadPoolManager.getInstance().createUserThreadPool(name, coreSize, maxSize, queueSize);
    }

    /**
     * Create and return a new {@link Thread} that will be managed so that it
     * associated with the Diffusion instance correctly<BR/>
     * It is recommended that Diffusion server components make use of this
     * method rather than using Thread constructors directly.
     *
     * @param runnable
     *            the Runnable object to execute
     * @param name
     *            the name of the thread to create
     * @param priority
     *            ignored
     * @param daemon
     *            if true marks the new Thread as a daemon thread
     * @return a new thread that will be managed by the Diffusion server
     */
    public static Thread newThread(final Runnable runnable, final String name, final int priority, final boolean daemon) {
        // A null, empty or whitespace-only name is rejected before any thread is made. The name is
        // used untrimmed, so "pool" becomes the thread name "Diffusion: pool". Priority is never
        // applied.
        if (name == null || name.trim().length() == 0) {
            throw new IllegalArgumentException("No thread name supplied");
        }
        // The thread is returned unstarted, so the caller must call start().
        final Thread thread = new Thread(runnable);
        thread.setName("Diffusion: " + name);
        thread.setUncaughtExceptionHandler(new UncaughtExceptionLogger());
        thread.setDaemon(daemon);

        return thread;
    }

    /**
     * @return default {@link ThreadPool} for running typical unknown background tasks
     */
    public static ThreadPool getBackgroundThreadPool() throws APIException {
        try {
            // Any APIException from the manager is replaced by one with a fixed message and no
            // cause.
            return ThreadPoolManager.getInstance().getBackgroundPool();
        } catch (final APIException ex) {
            throw new APIException("Unable to get background thread pool");
        }
    }

    /**
     * @return default {@link ThreadPool} for receiving data from clients
     * @deprecated Please use {@link ThreadService#getBackgroundThreadPool} instead.
     */
    @Deprecated
    public static ThreadPool getInboundThreadPool() throws APIException {
        try {
            return ThreadPoolManager.getInstance().getInboundPool();
        } catch (final APIException ex) {
            throw new APIException("Unable to get inbound thread pool");
        }
    }

    /**
     * Schedule a {@link ScheduledTask} using its name and frequency.
     *
     * @see ThreadService#schedule(String, String, RunnableTask)
     *
     * @throws APIException
     *             if the frequency can not be processed
     */
    public static Schedule schedule(final ScheduledTask task) throws APIException {
        // The task supplies its own name and frequency, and it is also the RunnableTask that runs.
        return schedule(task.getName(), task.getFrequency(), task);
    }

    /**
     * Schedules a task at fixed times, defined by a cron style string, for
     * example {@link #SCHEDULE_DAILY} or {@link #SCHEDULE_EVERY_MINUTE}.
     * 
     * <p>
     * The cron:
     * <ol>
     * <li>minute (0-59), <li>hour (0-23), <li>day of month (1-31), <li>month
     * (1-12), <li>day of week (0-7 where 0 or 7 is Sunday).
     * </ol>
     * For example the String "&#042; &#042; &#042; &#042; &#042;" will execute every
     * minute.
     * 
     * @param name
     *            the name of the schedule.
     * @param frequency
     *            the cron schedule
     * @param task
     *            the task to execute periodically
     * @throws APIException
     *             If the frequency is invalid
     */
    public static Schedule schedule(final String name, final String frequency, final RunnableTask task) throws APIException {
        try {
            // An IllegalArgumentException from the scheduler is taken to mean a bad cron string
            // and becomes an APIException. Other runtime exceptions pass through unchanged.
            return scheduler.schedule(name, frequency, task);
        } catch (IllegalArgumentException e) {
            throw new APIException("Invalid frequency: " + frequency, e);
        }
    }

    /**
     * Schedules a {@link RunnableTask} to run once after some delay on the
     * background thread pool.
     *
     * @see java.util.concurrent.ScheduledExecutorService#schedule(Runnable, long, TimeUnit)
     */
    public static ScheduledFuture<?> schedule(final RunnableTask runnable, final long delay, final TimeUnit unit) throws APIException {
        try {
            // Any failure, including failure to get the background pool, becomes an APIException
            // that keeps the cause.
            return ThreadPoolManager.getInstance().getBackgroundPool().schedule(runnable, delay, unit);
        } catch (final Exception ex) {
            throw new APIException("Unable to schedule task", ex);
        }
    }

    /**
     * Schedules a {@link RunnableTask} to run once after some delay and repeat at
     * a fixed rate or with a delay between each execution, on the background
     * thread pool.
     *
     * @see java.util.concurrent.ScheduledExecutorService#scheduleAtFixedRate(Runnable, long, long, TimeUnit)
     * @see java.util.concurrent.ScheduledExecutorService#scheduleWithFixedDelay(Runnable, long, long, TimeUnit)
     */
    public static ScheduledFuture<?> schedule(final RunnableTask runnable, final long initialDelay, final long period, final TimeUnit unit, final boolean isConstantRate)
        throws APIException {
        try {
            // isConstantRate chooses fixed-rate rather than fixed-delay repetition, matching the
            // two linked ScheduledExecutorService methods.
            return ThreadPoolManager.getInstance().getBackgroundPool().schedule(runnable, initialDelay, period, unit, isConstantRate);
        } catch (final Exception ex) {
            throw new APIException("Unable to schedule periodic task", ex);
        }
    }

    /**
     * The same as {@link #schedule(RunnableTask, long, TimeUnit)}.
     */
    public static ScheduledFuture<?> scheduleBackgroundTask(final RunnableTask runnable, final long delay, final TimeUnit unit)
        throws APIException {
        return schedule(runnable, delay, unit);
    }

    /**
     * The same as {@link #schedule(RunnableTask, long, long, TimeUnit, boolean)}.
     */
    public static ScheduledFuture<?> scheduleBackgroundTask(final RunnableTask runnable, final long initialDelay, final long period, final TimeUnit unit, final boolean isConstantRate)
        throws APIException {
        return schedule(runnable, initialDelay, period, unit, isConstantRate);
    }

    /**
     * Rejection handler for a full pool queue. It logs an error and then runs the task on the
     * submitting thread, which is blocked for as long as the task takes.
     */
    public static final class CallerRunsRejectionPolicy implements ThreadPoolRejectionHandler {
        @Override
        public void rejectedExecution(final RunnableTask runnable, final ThreadPool threadPool) throws APIException {
            LOG.error("THREADS_POOL_QUEUE_FULL_RUN_IN_CURRENT", threadPool);
            try {
                // Runs synchronously. An Exception thrown by the task is wrapped in an
                // APIException for the submitter, but an Error passes through unwrapped.
                runnable.run();
            } catch (final Exception ex) {
                throw new APIException("Unable to run " + runnable + " in current thread", ex);
            }
        }
    }

    /**
     * Rejection handler that logs and then fails the submission with an APIException, so the task
     * never runs.
     */
    public static final class AbortRejectionPolicy implements ThreadPoolRejectionHandler {
        @Override
        public void rejectedExecution(final RunnableTask runnable, final ThreadPool threadPool) throws APIException {
            LOG.error("THREADS_POOL_QUEUE_FULL_ABORTING", threadPool, runnable);
            throw new APIException("Thread Pool " + threadPool + " queue full");
        }
    }
}
