package com.dortaria.diffusion.nio.buffers;

import com.dortaria.diffusion.api.threads.RunnableTask;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Scheduled task that calls tidy() on all the {@link com.dortaria.diffusion.nio.buffers.ByteBufferPool}s.
 * 
 */
public final class ByteBufferPoolTidier implements RunnableTask {

    /**
     * Interval that the pools are tidied at
     */
    private long theFrequency = 0;

    /**
     * Reference to the {@link ByteBuffers} managing the pools
     */
    private ByteBuffers theByteBuffers;

    /**
     * Executor running this task
     */
    private ScheduledExecutorService theScheduler =
            Executors.newSingleThreadScheduledExecutor();

    /**
     * Used to cancel this regular recurring task
     */
    private ScheduledFuture<?> theFuture;

    /**
     * Constructor
     * 
     * @param byteBuffers the {@link ByteBuffers} managing the pools
     */
    public ByteBufferPoolTidier(ByteBuffers byteBuffers) {
        theByteBuffers = byteBuffers;
    }

    /**
     * Set the tidy frequency in seconds. If <b>0</b> no tidying will occur.
     * 
     * @param frequency period between calls to {@link #run()}
     */
    void setFrequency(int frequency) {
        // Seconds are converted to milliseconds, so 30 becomes 30000.
        theFrequency = frequency * 1000L; // millis
        // Takes effect at once and schedules tidying even if start() has not been called.
        reschedule();
    }

    /**
     * Start the tidier - enables scheduled tidying of the pools
     */
    synchronized void start() {
        reschedule();
    }

    /**
     * Stop the tidier - disables the scheduled tidying of the pools
     */
    synchronized void stop() {
        if (theFuture != null) {
            // Cancelling with interruption may stop a tidy in progress. reschedule() instead lets
            // a running tidy finish.
            theFuture.cancel(true);
            theFuture = null;
        }
        theScheduler.shutdown();
    }

    /**
     * Ensure this task is scheduled and at the correct frequency
     */
    private synchronized void reschedule() {
        if (theFuture != null) {
            theFuture.cancel(false);
            theFuture = null;
        }
        
        // A frequency of 0 leaves the task unscheduled. Otherwise the first run comes one full
        // period after scheduling.
        if (theFrequency > 0) {
            if (theScheduler.isShutdown()) {
                theScheduler = Executors.newSingleThreadScheduledExecutor();
            }
            // With a fixed delay, each run starts one period after the previous one ends. Runs on
            // this single thread never overlap.
            theFuture = theScheduler.scheduleWithFixedDelay(this, 
                                                            theFrequency,
                                                            theFrequency,
                                                            TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void run() {
        theByteBuffers.tidyPools();
    }
}
