/*
 * Runs immediate, delayed and periodic tasks on a ScheduledThreadPoolExecutor with a fixed core
 * size, built by LoggingExecutorFactory with threads named after the pool. Tasks are submitted
 * through a SafeScheduledExecutorService wrapper, while counts, resizing and shutdown go straight
 * to the underlying executor held in a second field. BaseThreadPool first checks and stores core
 * size and keep alive, and the overrides then copy the stored values into the executor.
 * Notification handlers are refused and maximum size is ignored.
 */
package com.dortaria.diffusion.threads;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.api.threads.ThreadPoolNotificationHandler;
import com.dortaria.diffusion.util.concurrent.threads.LoggingExecutorFactory;
import com.dortaria.diffusion.util.concurrent.threads.SafeScheduledExecutorService;
import com.dortaria.diffusion.util.concurrent.threads.ThreadFactoryImpl;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class BackgroundThreadPool extends BaseThreadPool {

    /* 
    ** Background threads do not support:
    ** - notification handlers
    ** - maximum size
    */

    private final ScheduledExecutorService scheduledExecutorService;
    /**
     * This is the same executor that scheduledExecutorService wraps, kept under this type so its
     * counts, queue and core size can be read and changed.
     */
    private final ThreadPoolExecutor threadPoolExecutor;

    public BackgroundThreadPool( String name, int coreSize ) throws APIException {
        // Passing Integer.MAX_VALUE as the maximum means any non-negative core size passes the
        // base check that core does not exceed maximum.
        super( name, coreSize, Integer.MAX_VALUE, 0L );

        final String instanceName = getName();
        final LoggingExecutorFactory factory = new LoggingExecutorFactory();
        final ScheduledThreadPoolExecutor exec = factory.newScheduledExecutorService( instanceName, coreSize, new ThreadFactoryImpl( instanceName ) );

        /* We never want to execute tasks after shutdown()  or periodically reschedule them */
        exec.setExecuteExistingDelayedTasksAfterShutdownPolicy( false );
        exec.setContinueExistingPeriodicTasksAfterShutdownPolicy( false );

        threadPoolExecutor = exec;
        scheduledExecutorService = new SafeScheduledExecutorService( exec );
    }

    /* 
    ** Since background pool is unlimited, setting the maximum should
    ** have no effect.
    */
    @Override
    public void setMaximumSize( int size ) {

    }

    @Deprecated
    public ScheduledExecutorService getScheduledExecutorService() {
        return scheduledExecutorService;
    }

    /**
     * isRate picks fixed rate, where start times are spaced by the period, or fixed delay, where
     * the wait counts from the end of the previous run. The unit argument governs how both numbers
     * are read, so initialDelayMillis 5 with TimeUnit.SECONDS waits 5 seconds.
     */
    public ScheduledFuture<?> schedule( RunnableTask task, long initialDelayMillis, long timeMillis, TimeUnit unit, boolean isRate ) {

        ScheduledFuture<?> result;

        if( isRate ) {
            result = scheduledExecutorService.scheduleAtFixedRate( task, initialDelayMillis, timeMillis, unit );
        } else {
            result = scheduledExecutorService.scheduleWithFixedDelay( task, initialDelayMillis, timeMillis, unit );
        }
        return result;
    }

    public ScheduledFuture<?> schedule( RunnableTask task, long delayMillis, TimeUnit unit ) {
        return scheduledExecutorService.schedule( task, delayMillis, unit );
    }

    @Override
    public int getQueueMaximumSize() {
        /* Unlimited */
        return Integer.MAX_VALUE;
    }

    @Override
    public void execute( RunnableTask task ) throws APIException {

        try {
            scheduledExecutorService.execute( task );
        } catch( Exception e ) {
            // Any exception from the wrapper, such as a rejection, becomes an APIException naming
            // this pool through toString and the task.
            throw new APIException( "" + this + " failed to execute " + task, e );
        }
    }

    @Override
    public void setNotificationHandler( ThreadPoolNotificationHandler handler, int lowerThreshold, int upperThreshold ) throws APIException {
        // Because this always throws, isNotifying stays false and both thresholds stay 0.
        throw new APIException( this + " does not support notification handlers" );
    }

    @Override
    public void shutdown() {
        // This returns without waiting, and under the policies set in the constructor any delayed
        // tasks still waiting are dropped.
        threadPoolExecutor.shutdown();
    }

    @Override
    public ThreadPoolNotificationHandler getNotificationHandler() {
        return null;
    }

    @Override
    public int getActiveCount() {
        return threadPoolExecutor.getActiveCount();
    }

    @Override
    public int getLargestSize() {
        return threadPoolExecutor.getLargestPoolSize();
    }

    @Override
    public int getSize() {
        return threadPoolExecutor.getPoolSize();
    }

    @Override
    public int getQueueSize() {
        // The queue of a scheduled executor holds delayed and periodic tasks waiting for their
        // time, not only tasks ready to run.
        return threadPoolExecutor.getQueue().size();
    }

    @Override
    public boolean isNotifying() {
        return false;
    }

    @Override
    public int getQueueUpperThreshold() {
        return 0;
    }

    @Override
    public int getQueueLowerThreshold() {
        return 0;
    }

    @Override
    public long getTaskCount() {
        return threadPoolExecutor.getTaskCount();
    }

    @Override
    public void setCoreSize( int coreSize ) {
        super.setCoreSize( coreSize );
        // The base setter ignores values that are negative or above the maximum, so reading
        // getCoreSize back copies only an accepted value. For example, setCoreSize(-1) reapplies
        // the old size.
        threadPoolExecutor.setCorePoolSize( getCoreSize() );
    }

    @Override
    public void setKeepAlive( long keepAlive ) {
        super.setKeepAlive( keepAlive );
        // As with core size, a negative value is ignored by the base class. The stored value is in
        // milliseconds, hence the MILLISECONDS unit.
        threadPoolExecutor.setKeepAliveTime( getKeepAlive(), TimeUnit.MILLISECONDS );
    }
}
