package com.dortaria.diffusion.multiplexer;

import com.dortaria.diffusion.api.threads.RunnableTask;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Schedules wakes up on the multiplexer.
 */
public final class ClientMultiplexerWaker implements RunnableTask {

    /**
     * The Multiplexer.
     */
    private ClientMultiplexer theMultiplexer;

    /**
     * The next scheduled time to wake.
     */
    private long theNextTime = Long.MAX_VALUE;

    /**
     * Scheduler.
     */
    private final ScheduledExecutorService theScheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * The current scheduled future.
     */
    private ScheduledFuture<?> theFuture;


    /**
     * Construct a waker.
     */
    public ClientMultiplexerWaker(ClientMultiplexer multiplexer) {

        // Each waker belongs to one multiplexer. Its single-thread scheduler is created together
        // with the waker.
        theMultiplexer = multiplexer;
    }

    /**
     * Reschedule the waker to wake at the given time.
     *
     * @param nextTime The time to wake
     */
    public synchronized void reschedule(long nextTime) {

        // Is the requested time before the current time to wake?
        if (nextTime < theNextTime) {

            // Code only reaches here for a time earlier than the pending one, so the pending wake
            // is replaced. A later request is ignored because the existing wake fires first.
            // cancel(false) does not interrupt a wake that is already running.
            if (theFuture != null) {

                theFuture.cancel(false);
            }

            // Both values are epoch milliseconds. For example, a nextTime 250 ms ahead gives a
            // delay of 250 ms.
            final long delay = nextTime - System.currentTimeMillis();
            if (delay > 0) {

                theNextTime = nextTime;
                theFuture = theScheduler.schedule(this, delay, TimeUnit.MILLISECONDS);
            }
            else {

                // The time has already passed. So wake the multiplexer now.
                theNextTime = Long.MAX_VALUE;
                // theNextTime was reset just before this, so the next request of any time is
                // accepted.
                theMultiplexer.wakeup();
            }
        }
    }

    /*
     * @see java.lang.Runnable#run()
     */
    @Override
    public synchronized void run() {

        // Wakeup the multiplexer
        theMultiplexer.wakeup();

        // Reset the next time
        theNextTime = Long.MAX_VALUE;
    }
}
