package com.dortaria.diffusion.api.threads;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.scheduling.Scheduler;
import com.dortaria.diffusion.threads.ThreadPoolManager;
import com.dortaria.diffusion.util.concurrent.threads.UncaughtExceptionLogger;

import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides access to thread pools and scheduling.
 * @see ThreadPool
 */

public final class ThreadService {
    /**
     * Shared by the nested rejection policies below.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ThreadService.class);

    /**
     * The scheduler in use; until {@link #bootstrap(Scheduler)} is called
     * every schedule request fails.
     */
    private static Scheduler scheduler = new Scheduler() {
        @Override
        public Schedule schedule(String name, String frequency, Runnable job) {
            // This runs until bootstrap is called. The exception is not an
            // IllegalArgumentException, so schedule(String, String, RunnableTask) passes it to the
            // caller unwrapped.
            throw new UnsupportedOperationException("Scheduler is unavailabl outside of the Diffusion server");
        }
    };

    // Default schedules
    /**
     * Daily schedule at midnight.
     * @see ThreadService#schedule(String, String, RunnableTask)
     */
    public static final String SCHEDULE_DAILY = "0 0 * * *";

    /**
     * Every minute schedule.
     * @see ThreadService#schedule(String, String, RunnableTask)
     */
    public static final String SCHEDULE_EVERY_MINUTE = "* * * * *";

    /**
     * Sets the scheduler used by this service.
     */
    public static void bootstrap(Scheduler sched){
        // This affects only the frequency-based schedule methods. The delay-based overloads go
        // straight to the background pool and never use this scheduler.
        scheduler = sched;
    }

    /*
     * Mark constructor private to prevent creation of this class.
     */
    private ThreadService() {
    }

    /**
     * Get the thread pool (if any) with the specified name.
     *
     * @param name the name of the thread pool to get.
     * @return the requested thread pool.
     */
    public static ThreadPool getThreadPool(String name) {
        return ThreadPoolManager.getInstance().getThreadPool(name);
    }

    /**
     * Get a list of thread pools that are currently registered
     * with the system.
     *
     * @return the currently managed {@link ThreadPool ThreadPools}.
     */
    public static List<ThreadPool> getThreadPools() {
        return ThreadPoolManager.getInstance().getPools();
    }

    /**
     * Create a thread pool using the supplied configuration information.
     *
     * @param name the pool name.
     * @param corePoolSize the core number of threads in the pool.
     * @param maximumPoolSize the maximum number of threads in the pool.
     * @param queueMaximumSize the capacity of the internal task queue.
     * @param priority the priority to assign to the threads running in the
     *                 pool.
     *
     * @return the created thread pool.
     *
     * @throws APIException if the thread pool could not be created.
     */
    public static ThreadPool createThreadPool(String name, int corePoolSize,
                                              int maximumPoolSize, int queueMaximumSize,
                                              int priority)
        throws APIException {
        return ThreadPoolManager.getInstance().createUserThreadPool(name, corePoolSize, maximumPoolSize, queueMaximumSize,
                                                                    priority);
    }

    /**
     * A factory method to create a new {@link Thread} instance configured
     * with the given parameters. The thread is not started.
     *
     * @param runnable the runnable to execute on the new thread.
     * @param name the name to give the new thread.
     * @param priority the priority to assign to the new thread.
     * @param daemon set the daemon flag.
     * @return the created {@link Thread}.
     * @throws IllegalArgumentException if no name is supplied.
     */
    public static Thread newThread(Runnable runnable,
                                   String name, int priority, boolean daemon) {
        // Whitespace-only names are rejected as well, since "  " trims to length zero.
        if (name == null || name.trim().length() == 0) {
            throw new IllegalArgumentException("No thread name supplied");
        }

        Thread thread = new Thread(runnable);
        // The given name is kept untrimmed after the prefix, so "poller" becomes "Diffusion:
        // poller".
        thread.setName("Diffusion: " + name);
        // Thread.setPriority throws IllegalArgumentException for values outside
        // Thread.MIN_PRIORITY to Thread.MAX_PRIORITY (1 to 10).
        thread.setPriority(priority);
        // Exceptions escaping the runnable are logged by this handler instead of the default one.
        thread.setUncaughtExceptionHandler(new UncaughtExceptionLogger());
        // The daemon flag can only be set before the thread starts, which holds here because the
        // thread is returned unstarted.
        thread.setDaemon(daemon);
        return thread;
    }

    /**
     * Get the system background thread pool.
     * @return the thread pool.
     * @throws APIException if the thread pool is not available.
     */
    public static ThreadPool getBackgroundThreadPool()
            throws APIException {
        try {
            return ThreadPoolManager.getInstance().getBackgroundPool();
        } catch (APIException ex) {
            throw new APIException("Unable to get background thread pool");
        }
    }

    /**
     * Get the system inbound thread pool.
     * @return the thread pool.
     * @throws APIException if the thread pool is not available.
     */
    public static ThreadPool getInboundThreadPool()
            throws APIException {
        try {
            return ThreadPoolManager.getInstance().getInboundPool();
        } catch (APIException ex) {
            throw new APIException("Unable to get inbound thread pool");
        }
    }

    /**
     * Schedule a task using its own name and frequency.
     *
     * @param task the task to schedule.
     * @return the schedule for the task, which can be used to cancel the
     *         task if it is no longer required.
     * @throws APIException if the task could not be scheduled.
     *
     * @see #SCHEDULE_DAILY
     * @see #SCHEDULE_EVERY_MINUTE
     *
     * @see #schedule(String, String, RunnableTask)
     */
    public static Schedule schedule(ScheduledTask task)
            throws APIException {
        // The name and frequency are read from the task itself, so a null task throws
        // NullPointerException here rather than APIException.
        return schedule(task.getName(), task.getFrequency(), task);
    }

    /**
     * Schedule a runnable task.
     *
     * @param name the name to give the scheduled task.
     * @param frequency the frequency definition used to describe when the
     *                  task should be executed.
     * @param task the runnable task to schedule.
     * @return the schedule for the task, which can be used to cancel the
     *         task if it is no longer required.
     * @throws APIException if the frequency is invalid.
     *
     * @see #SCHEDULE_DAILY
     * @see #SCHEDULE_EVERY_MINUTE
     */
    public static Schedule schedule(String name, String frequency, RunnableTask task)
            throws APIException {
        try {
            // Only IllegalArgumentException is turned into APIException, with the frequency in the
            // message. Any other runtime exception reaches the caller unchanged.
            return scheduler.schedule(name, frequency, task);
        } catch (IllegalArgumentException e) {
            throw new APIException("Invalid frequency: " + frequency, e);
        }
    }

    /**
     * Schedule the given runnable using the background thread pool.
     *
     * @param runnable the runnable to execute.
     * @param delay the delay before the execution.
     * @param unit the unit of time used for the delay.
     * @return reference to the schedule set on the thread pool.
     * @throws APIException if the task could not be scheduled.
     * @see #schedule(com.dortaria.diffusion.api.threads.RunnableTask, long, long, java.util.concurrent.TimeUnit, boolean)
     */
    public static ScheduledFuture<?> schedule(
        RunnableTask runnable,
        long delay,
        TimeUnit unit) throws APIException {
        try {
            // Catching Throwable means any failure, whether getting the pool or scheduling,
            // reaches the caller as APIException with the cause attached.
            return ThreadPoolManager.getInstance().
                getBackgroundPool().schedule(runnable, delay, unit);
        } catch (Throwable ex) {
            throw new APIException("Unable to schedule task", ex);
        }
    }

    /**
     * Schedule the given runnable periodically using the background thread pool.
     *
     * @param runnable the runnable to execute.
     * @param initialDelay the delay before the first execution.
     * @param period the period between successive executions.
     * @param unit the unit of time used for the initial and period delays.
     * @param isConstantRate whether to execute at a constant rate.
     * @return reference to the schedule set on the thread pool.
     * @throws APIException if the task could not be scheduled.
     */
    public static ScheduledFuture<?> schedule(
        RunnableTask runnable,
        long initialDelay,
        long period,
        TimeUnit unit,
        boolean isConstantRate) throws APIException {
        try {
            // As above, every failure, including errors, is wrapped in APIException with its
            // cause.
            return ThreadPoolManager.getInstance().
                getBackgroundPool().schedule(runnable, initialDelay, period, unit, isConstantRate);
        } catch (Throwable ex) {
            throw new APIException("Unable to schedule periodic task", ex);
        }
    }


    /**
     * This rejection handler runs the rejected job in the current thread.
     */
    public static final class CallerRunsRejectionPolicy implements ThreadPoolRejectionHandler {

        /**
         * Runs the rejected job in the current thread.
         */
        @Override
        public void rejectedExecution(RunnableTask runnable, ThreadPool threadPool) throws APIException {
            // The guard skips the localized text lookup when warnings are disabled.
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("THREADS_POOL_QUEUE_FULL_RUN_IN_CURRENT"), threadPool);
            }
            try {
                // The job runs synchronously on the thread that offered it. That caller is blocked
                // for the whole run, which slows submitters while the pool is full.
                runnable.run();
            } catch (Throwable ex) {
                // Any failure of the job, including errors, reaches the caller as APIException
                // with the cause attached.
                throw new APIException("Unable to run " + runnable + " in current thread", ex);
            }
        }
    }

    /**
     * This handler throws a {@link APIException} if it is used.
     */
    public static final class AbortRejectionPolicy implements ThreadPoolRejectionHandler {

        /**
         * Throws an {@link APIException} for the rejected job.
         */
        @Override
        public void rejectedExecution(RunnableTask runnable,
                                      ThreadPool threadPool) throws APIException {
            // The guard skips the localized text lookup when error logging is disabled.
            if (LOG.isErrorEnabled()) {
                LOG.error(I18nUtils.getText("THREADS_POOL_QUEUE_FULL_ABORTING"), threadPool, runnable);
            }
            // The job is dropped: nothing here runs it or queues it again.
            throw new APIException("Thread Pool " + threadPool + " queue full");
        }
    }
}
