package com.dortaria.diffusion.api.threads;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.threads.ThreadManager;
import com.dortaria.diffusion.threads.UncaughtExceptionLogger;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * This class provides services for scheduling background tasks and
 * creating threads.
 */


public final class ThreadService {
    
    /**
     * Static utility; not instantiable.
     */
    private ThreadService() { }

    /**
     * Schedules a background task for execution after the specified delay.
     * 
     * @param aRunnableTask Task to schedule
     * @param aDelay Delay in units of aTimeUnit before running the task
     * @param aTimeUnit Unit of time for delay
     * @return The ScheduledFuture for the background task
     * @throws APIException If the task cannot be scheduled
     */
    public static ScheduledFuture<?> scheduleBackgroundTask(
        RunnableTask aRunnableTask, long aDelay, TimeUnit aTimeUnit) throws APIException {
        
        // Any failure from ThreadManager, including runtime errors, surfaces as a checked
        // APIException with the cause attached.
        try {
            return ThreadManager.scheduleBackgroundTask(aRunnableTask, aDelay, aTimeUnit);
        }
        catch (Throwable t) {
            throw new APIException("Unable to schedule task", t);
        }
    }

    /**
     * Schedules a periodic background task for execution.
     * 
     * The task is first run after the initial delay and then repeatedly,
     * either at a constant rate or with the given period between runs.
     * 
     * @param aRunnableTask Task to schedule
     * @param anInitialDelay Delay in units of aTimeUnit before running the task
     * @param aDelay Period in units of aTimeUnit between executions
     * @param aTimeUnit Unit of time for initial and execution delays
     * @param isConstantRate Use constant rate, else use fixed delay
     * @return The ScheduledFuture for the background task
     * @throws APIException If the task cannot be scheduled
     */
    public static ScheduledFuture<?> scheduleBackgroundTask(
        RunnableTask aRunnableTask,
        long anInitialDelay, 
        long aDelay, 
        TimeUnit aTimeUnit,
        boolean isConstantRate)
        throws APIException {
        
        try {
            // Failures are wrapped the same way as for one-shot tasks.
            return ThreadManager.scheduleBackgroundTask(aRunnableTask,anInitialDelay, aDelay, aTimeUnit, isConstantRate);
        }
        catch (Throwable t) {
            throw new APIException("Unable to schedule periodic task", t);
        }
    }

    /**
     * Create a new Thread.  This method applies the standard Diffusion Thread
     * attributes.
     * @param aRunnable
     * @param aName
     * @param aPriority
     * @param isDaemon
     * @return Thread
     * @throws APIException If no name is supplied or the priority is invalid
     */
    public static Thread newThread(Runnable aRunnable, String aName, int aPriority, boolean isDaemon) throws APIException {
        // A null, empty or whitespace-only name is rejected before any Thread is built.
        if (aName == null || aName.trim().length() == 0) {
            throw new APIException("No thread name supplied");
        }
        Thread theThread= new Thread(aRunnable);
        theThread.setName(aName);
        // Thread.setPriority throws outside MIN_PRIORITY..MAX_PRIORITY (1..10). That error is
        // rethrown as APIException without the original cause.
        try {
            theThread.setPriority(aPriority);
        }
        catch (Exception ex) {
            throw new APIException("Invalid thread priority " + aPriority);
        }
        theThread.setUncaughtExceptionHandler(new UncaughtExceptionLogger());
        // Done before returning the unstarted thread, since setDaemon throws
        // IllegalThreadStateException once a thread has started.
        theThread.setDaemon(isDaemon);
        return theThread;
    }
    
}
