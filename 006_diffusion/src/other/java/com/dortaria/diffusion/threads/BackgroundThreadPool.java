/*
 * Runs background and delayed tasks on a fixed-size scheduled executor whose threads are named
 * after the pool and use its priority. The raw ScheduledThreadPoolExecutor is kept for statistics,
 * shutdown and core size or keep alive changes, while every submission goes through the
 * SafeScheduledExecutorService wrapper around it. Rejected tasks are passed to the pool's
 * rejection handler, and queue notification features are not supported.
 */
package com.dortaria.diffusion.threads;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.api.threads.ThreadPoolNotificationHandler;
import com.dortaria.diffusion.util.concurrent.threads.LoggingExecutorFactory;
import com.dortaria.diffusion.util.concurrent.threads.SafeScheduledExecutorService;
import com.dortaria.diffusion.util.concurrent.threads.ThreadFactoryImpl;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Implementation of service pool
 *
 */
public final class BackgroundThreadPool extends BaseThreadPool {

   private final ThreadPoolExecutor threadPoolExecutor;

   private final ScheduledExecutorService scheduledExecutorService;


   /**
    * Constructor
    * @throws APIException
    */
   public BackgroundThreadPool(
       String name,
       int size) throws APIException {
       // The size becomes the core size, the maximum is unbounded, the priority is 2 (within the
       // range BaseThreadPool checks) and keep alive is 0.
       super(
           name,
           size,
           Integer.MAX_VALUE,
           2,
           0L);

       String byName_Name = this.getName();
       
       ScheduledThreadPoolExecutor exec = new LoggingExecutorFactory().newScheduledExecutorService(
    		   byName_Name,
    		   size,
    		   new ThreadFactoryImpl(byName_Name, getPriority()),
    		   new RejectedExecutionHandlerImpl());

       this.threadPoolExecutor = exec;
       this.scheduledExecutorService = new SafeScheduledExecutorService(exec);
   }

   /**
    * Leaves the maximum at Integer.MAX_VALUE; the scheduled executor's thread count follows the
    * core size.
    */
   @Override
   public void setMaximumSize(int byMaximumPoolSize) {
	   // do nothing
   }

   @Deprecated
   public ScheduledExecutorService getScheduledExecutorService() {
	   return this.scheduledExecutorService;
   }
   
   public ScheduledFuture<?> schedule(final RunnableTask byRunnableTask, final long byInitialDelay, final long byDelay, final TimeUnit byTimeUnit, boolean isConstant) {
	   // True schedules at a fixed rate, keeping to the initial timetable; false waits byDelay
	   // after each run ends before starting the next.
	   if (isConstant)	
		   return scheduledExecutorService.scheduleAtFixedRate(byRunnableTask, byInitialDelay, byDelay, byTimeUnit);   
	   else 
		   return scheduledExecutorService.scheduleWithFixedDelay(byRunnableTask, byInitialDelay, byDelay, byTimeUnit);
   }
   
   public ScheduledFuture<?> schedule(final RunnableTask byRunnableTask, final long byInitialDelay, final TimeUnit byTimeUnit) {
	   return scheduledExecutorService.schedule(byRunnableTask, byInitialDelay, byTimeUnit);
   }
   
   @Override
   public int getQueueMaximumSize() {
       // BaseThreadPool.toString prints this number rather than "unbounded", which it prints only
       // for 0.
       return Integer.MAX_VALUE;
   }

   private final class RejectedExecutionHandlerImpl implements RejectedExecutionHandler {
       @Override
       public void rejectedExecution(Runnable byRunnable, ThreadPoolExecutor byThreadPoolExecutor) {
           // After shutdown a rejected task is dropped without error; otherwise the handler from
           // getRejectionHandlerToUse decides, which is the caller-runs default when none is set.
           if(!byThreadPoolExecutor.isShutdown()) {
               try {
                   // A task that is not a RunnableTask fails this cast; that ClassCastException,
                   // like any other handler failure, is rethrown as RejectedExecutionException.
                   getRejectionHandlerToUse().rejectedExecution((RunnableTask) byRunnable, BackgroundThreadPool.this);
               } catch (Exception ex) {
                   throw new RejectedExecutionException("Unable to execute " + byRunnable, ex);
               }
           }
       }
   }

   @Override
   public void execute(Runnable byRunnable) {        
       this.scheduledExecutorService.execute(byRunnable);
   }

   @Override
   public void execute(RunnableTask byRunnable) throws APIException {
       try {
           execute((Runnable) byRunnable);
       } catch (Throwable ex) {
           throw new APIException(this + " failed to execute " + byRunnable, ex);
       }
   }

   @Override
   public void shutdown() {
       try {
           this.threadPoolExecutor.shutdown();
       } catch (Throwable ex) {
           ex.printStackTrace();
       }
   }

   @Override
   public int getActiveCount() {
       return this.threadPoolExecutor.getActiveCount();
   }

   @Override
   public int getLargestSize() {
       return this.threadPoolExecutor.getLargestPoolSize();
   }

   @Override
   public int getSize() {
       return this.threadPoolExecutor.getPoolSize();
   }

   @Override
   public int getQueueSize() {
       return this.threadPoolExecutor.getQueue().size();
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
       return this.threadPoolExecutor.getTaskCount();
   }

   @Override
   public void setCoreSize(int byCorePoolSize) {
       super.setCoreSize(byCorePoolSize);
       // The base class ignores a negative size or one above the maximum, in which case the
       // executor gets the unchanged stored value.
       this.threadPoolExecutor.setCorePoolSize(this.getCoreSize());
   }

   @Override
   public void setKeepAlive(long byKeepAliveTime) {
       super.setKeepAlive(byKeepAliveTime);
       // Keep alive is stored and applied in milliseconds; a negative value leaves it unchanged.
       this.threadPoolExecutor.setKeepAliveTime(this.getKeepAlive(),TimeUnit.MILLISECONDS);
   }

   @Override
   public void setNotificationHandler(
       ThreadPoolNotificationHandler byHandler,
       int byLower,
       int byUpper)
       throws APIException {
       throw new APIException(this + " does not support notification handlers");
   }

   @Override
   public ThreadPoolNotificationHandler getNotificationHandler() {
       return null;
   }
}
