package com.dortaria.diffusion.api.threads;

import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.scheduling.Scheduler;
import com.dortaria.diffusion.threads.UncaughtExceptionLogger;

import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to provide a simple API to threading.
 **/
public final class ThreadService
{
  /**
   * Instance of logger class for this class.
   **/
  private final static Logger LOG = LoggerFactory.getLogger (ThreadService.class);


  /**
   * The standard Diffusion Thread Rejection Handlers.
   **/
  public final static class CallerRunsRejectionPolicy implements ThreadPoolRejectionHandler
  {
    /**
     * Runs the rejected task on the submitting thread, which is blocked for the task's whole
     * duration. Nothing is queued or retried.
     */
    @Override
    public void rejectedExecution (RunnableTask inTask, ThreadPool inPool) throws APIException
    {
      // Log the fact that we have (as this is NOT a desired action)
      //
      if (LOG.isWarnEnabled ())
      {
        LOG.warn (I18nUtils.getText ("THREADS_POOL_QUEUE_FULL_RUN_IN_CURRENT"), inPool);
      }

      // Run the runnable in the calling thread. This "should" work, but it may cause deadlock!
      //
      try
      {
        inTask.run ();
      }
      catch (Throwable th)
      {
        // Any Throwable, Errors included, reaches the submitter as an APIException with the
        // original as its cause.
        throw new APIException ("Unable to run " + inTask + " in current thread", th);
      }
    }
  }


  /**
   * The standard Diffusion Thread Rejection Handlers.
   **/
  public final static class AbortRejectionPolicy implements ThreadPoolRejectionHandler
  {
    /**
     * Logs and throws, so the rejected task is never run by this policy. The submitter must handle
     * the APIException.
     */
    @Override
    public void rejectedExecution (RunnableTask inTask, ThreadPool inPool) throws APIException
    {
      if (LOG.isErrorEnabled ())
      {
        LOG.error (I18nUtils.getText ("THREADS_POOL_QUEUE_FULL_ABORTING"), inPool, inTask);
      }

      throw new APIException ("Thread Pool " + inPool + " queue full");
    }
  }


  /**
   * The standard Schedule for daily executions.
   **/
  public final static String	SCHEDULE_DAILY                = "0 0 * * *";

  /**
   * The standard Schedule for "short tasks".
   **/
  public final static String	SCHEDULE_EVERY_MINUTE         = "* * * * *";


  /**
   * Hidden constructor to ensure this class can only ever be used statically
   **/
  private ThreadService ()
  {
  }


  /**
   * Returns a thread pool that Diffusion uses. Useful for Topics and other classes to know the number of diffusion
   * threads that are available.
   *
   * @param inPool to get
   * @return the requested thread pool
   **/
  public static ThreadPool getThreadPool (String inPool)
  {
    return DiffusionVM.INSTANCE.getThreadPoolManager ().getThreadPool (inPool);
  }


  /**
   * Returns all thread pools that Diffusion uses.
   *
   * @return List of all thread pools
   **/
  @SuppressWarnings ("unchecked")
  public static List<ThreadPool> getThreadPools ()
  {
    return DiffusionVM.INSTANCE.getThreadPoolManager ().getPools ();
  }

  /**
   * Create a new thread pool that Diffusion will manage on behalf to the applications and/or connectors.
   *
   * @param inPoolName     to create
   * @param inCoreSize     that the new pool should have.
   * @param inMaxSize      that the new pool should have.
   * @param inQueueSize    that the new pool should have.
   * @param inPriority     of the pool threads to create
   * @return the newly created pool
   * @throws APIException if unable to create the pool.
   **/
  public static ThreadPool createThreadPool (final String inPoolName, final int inCoreSize,
          final int inMaxSize, final int inQueueSize, final int inPriority) throws APIException
  {
    // No arguments are checked here; they go straight to the pool manager.
    return DiffusionVM.INSTANCE.getThreadPoolManager ().createUserThreadPool (inPoolName, inCoreSize, inMaxSize,
            inQueueSize, inPriority);
  }


  /**
   * Creates a new Thread for the runnable specified, named with a "Diffusion: " prefix. The thread is not started.
   *
   * @param inRunnable to run
   * @param inThreadName name thread
   * @param inPriority of the thread
   * @param inDaemon If this thread is being used as a daemon thread
   * @return the newly created thread
   * @throws IllegalArgumentException if no thread name is supplied.
   **/
  public static Thread newThread (final Runnable inRunnable, final String inThreadName, final int inPriority, final boolean inDaemon)
  {
    // Null, empty and whitespace-only names are rejected. A name that passes is used untrimmed
    // after the prefix, e.g. "io" becomes "Diffusion: io".
    if ((inThreadName == null) || (inThreadName.trim ().length () == 0))
    {
      throw new IllegalArgumentException ("No thread name supplied");
    }

    // Create a thread
    //
    Thread thread = new Thread (inRunnable);

    thread.setName ("Diffusion: " + inThreadName);
    // Thread.setPriority throws IllegalArgumentException for values outside Thread.MIN_PRIORITY to
    // Thread.MAX_PRIORITY (1 to 10).
    thread.setPriority (inPriority);
    // Exceptions that escape the runnable go to UncaughtExceptionLogger instead of the thread
    // group's default handler.
    thread.setUncaughtExceptionHandler (new UncaughtExceptionLogger ());
    // setDaemon is only allowed before start, which is why the thread is returned unstarted.
    thread.setDaemon (inDaemon);

    return thread;
  }


  /**
   * Retrieve reference to the background thread pool, used for low level work.
   *
   * @return the background thread pool.
   * @throws APIException if the background thread pool could not be obtained.
   **/
  public static ThreadPool getBackgroundThreadPool () throws APIException
  {
    try
    {
      return DiffusionVM.INSTANCE.getThreadPoolManager ().getBackgroundPool ();
    }
    catch (Exception ex)
    {
      // Any Exception from the pool manager surfaces as an APIException with this fixed message.
      throw new APIException ("Unable to get background thread pool");
    }
  }


  /**
   * Retrieve reference to the inbound thread pool.
   *
   * @return the inbound thread pool.
   * @throws APIException if the inbound thread pool could not be obtained.
   **/
  public static ThreadPool getInboundThreadPool () throws APIException
  {
    try
    {
      return DiffusionVM.INSTANCE.getThreadPoolManager ().getInboundPool ();
    }
    catch (Exception ex)
    {
      throw new APIException ("Unable to get inbound thread pool");
    }
  }

  /**
   * Retrieve reference to the outbound thread pool, which is the background thread pool.
   *
   * @return the outbound thread pool.
   * @throws APIException if the background thread pool could not be obtained.
   **/
  public static ThreadPool getOutboundThreadPool () throws APIException
  {
    // The outbound and background pools are the same object, so work submitted through either
    // shares its threads and queue.
    return getBackgroundThreadPool ();
  }


  /**
   * Schedule a task to run as part of the Diffusion Scheduler system.
   *
   * @param task The associated task.
   * @return The schedule record for the schedule, which can later be removed, or null if the schedule does not run
   *         anything.
   * @throws APIException if unable to schedule the task.
   */
  public static Schedule schedule (final ScheduledTask task) throws APIException
  {
    return Scheduler.addSchedule (task);
  }


  /**
   * Schedule a task to run as part of the Diffusion Scheduler system.
   *
   * @param name The name of the schedule
   * @param schedule Cron style schedule.
   * @param task The associated task.
   * @return The schedule record for the schedule, which can later be removed, or null if the schedule does not run
   *         anything.
   * @throws APIException If the schedule can not be parsed, or the schedule can not be created for other reasons.
   */
  public static Schedule schedule (final String name, final String schedule, final RunnableTask task)
          throws APIException
  {
    return Scheduler.addSchedule (name, schedule, task);
  }


  /**
   * Execute a task after the delay. The task will occur on the "background" threadpool.
   *
   * @param task The task to execute.
   * @param delay The delay amount.
   * @param timeUnit The time unit applied to the delay amount.
   * @return A ScheduledFuture that can be used to cancel the task.
   * @throws APIException Thrown if the task could not be scheduled,.
   * @see ScheduledFuture
   */
  public static ScheduledFuture<?> schedule (final RunnableTask task, final long delay, final TimeUnit timeUnit)
          throws APIException
  {
    try
    {
      // Throwable is caught, so both a rejected submission and an Error reach the caller as an
      // APIException with the cause attached.
      return DiffusionVM.INSTANCE.getThreadPoolManager ().getBackgroundPool ().schedule (task, delay, timeUnit);
    }
    catch (Throwable th)
    {
      throw new APIException ("Unable to schedule task", th);
    }
  }


  /**
   * Execute a task periodically after the initial delay. The task will occur on the "background" threadpool.
   *
   * @param task The task to execute.
   * @param initialDelay The initial delay interval.
   * @param delay The repeat delay amount.
   * @param timeUnit The time unit applied to the delay amounts.
   * @param isFixedRate Controls if the delay should be applied periodically independently of the task completion, or
   *          with the task completion first and the delay second. If this value is true then the delay value becomes
   *          the event repeat rate. If this value is false then the delay value becomes the spin or wait time for the
   *          task after it completes.
   * @return A ScheduledFuture that can be used to cancel any future runs of this task.
   * @throws APIException Thrown if the task could not be scheduled,.
   * @see ScheduledFuture
   */
  public static ScheduledFuture<?> schedule (final RunnableTask task, final long initialDelay, final long delay,
          final TimeUnit timeUnit, final boolean isFixedRate) throws APIException
  {
    try
    {
      // With delay 10 s and a task taking 3 s, fixed rate starts a run every 10 s. Fixed delay
      // (isFixedRate false) starts one every 13 s, timing the wait from the end of each run.
      return DiffusionVM.INSTANCE.getThreadPoolManager ().getBackgroundPool ().schedule (
                                                                                         task,
                                                                                         initialDelay,
                                                                                         delay,
                                                                                         timeUnit,
                                                                                         isFixedRate);
    }
    catch (Throwable th)
    {
      throw new APIException ("Unable to schedule periodic task", th);
    }
  }

  /**
   * Execute a task periodically after the initial delay on the "background" threadpool. The same as
   * {@link #schedule(RunnableTask, long, long, TimeUnit, boolean)}.
   *
   * @param task The task to execute.
   * @param initialDelay The initial delay interval.
   * @param delay The repeat delay amount.
   * @param timeUnit The time unit applied to the delay amounts.
   * @param isFixedRate true for a fixed rate, false for a fixed delay after each run.
   * @return A ScheduledFuture that can be used to cancel any future runs of this task.
   * @throws APIException Thrown if the task could not be scheduled.
   */
  public static ScheduledFuture<?> scheduleBackgroundTask (final RunnableTask task, final long initialDelay,
          final long delay, final TimeUnit timeUnit, final boolean isFixedRate) throws APIException
  {
    return schedule (task, initialDelay, delay, timeUnit, isFixedRate);
  }

}
