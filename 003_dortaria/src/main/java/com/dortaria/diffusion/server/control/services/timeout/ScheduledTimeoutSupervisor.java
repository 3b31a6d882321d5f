/*
 * Queues Cancellable entries in a timeout wheel and drains the wheel on the server's background
 * thread pool, on a tick read from a system property. The constructor reads the tick and
 * queue-size properties, builds the wheel, and schedules a drain task that reschedules itself
 * after every run. schedule only adds entries, and the background task is the only code that
 * drains them. A tick of -1 or lower disables the wheel, and schedule then returns a cancellable
 * that does nothing.
 */
package com.dortaria.diffusion.server.control.services.timeout;

import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.time.TimeSource;
import com.dortaria.diffusion.timeout.AtomicTimeoutWheel;
import com.dortaria.diffusion.timeout.Cancellable;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;
import com.dortaria.diffusion.timeout.TimeoutWheel;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * A {@link TimeoutSupervisor} implementation using a {@link TimeoutWheel}
 * which is drained on intervals specified using the System property {@value
 * #TIMEOUT_TICK_INTERVAL}.
 */
public class ScheduledTimeoutSupervisor implements TimeoutSupervisor {

    /**
     * System property for changing the interval on which Timeout events are
     * processed.
     */
    public static final String TIMEOUT_TICK_INTERVAL = "diffusion.timeout.tick";

    /**
     * System property for changing the size of the buffer used to queue
     * timeouts.
     */
    public static final String TIMEOUT_QUEUE_SIZE = "diffusion.timeout.queue";

    /**
     * Used when the tick property is unset or not a valid long.
     */
    private static final long DEFAULT_TICK_INTERVAL = 5000;

    private static final int DEFAULT_BUFFER_SIZE = 60000;

    /**
     * Returned by schedule when timeouts are disabled, so callers can still call cancel without a
     * null check.
     */
    private static final Cancellable NO_OP_CANCELLABLE = new Cancellable() {
        @Override
        public void cancel() {
            // do nothing.
        }
    };

    /**
     * Stateless and shared: it calls cancel on every element the wheel's drain hands over, and the
     * wheel decides which elements those are.
     */
    private static final TimeoutWheel.Drainer<Cancellable> DRAINER = new TimeoutWheel.Drainer<Cancellable>() {
        @Override
        public void apply(Cancellable element) {
            element.cancel();
        }
    };

    /**
     * Null exactly when the tick is -1 or lower; schedule checks this to take the no-op path.
     */
    private final TimeoutWheel<Cancellable> buffer;

    private final long tickInterval;

    /**
     * Constructor.
     *
     * @param threadPools for scheduling the drain operation
     * @param timeSource for looking up the current time
     */
    public ScheduledTimeoutSupervisor(
            final ServerThreadPools threadPools,
            TimeSource timeSource) {
        tickInterval = getTickInterval();
        // Any tick of 0 or more enables the wheel; with the default tick, the first drain runs
        // 5000 ms after construction.
        if (tickInterval > -1) {
            buffer = new AtomicTimeoutWheel<>(timeSource, getBufferSize());

            threadPools.getBackgroundThreadPool().schedule(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // The finally reschedules the same task even when drain throws, so one failure
                    // does not stop later drains; each run starts tickInterval after the previous
                    // one ended.
                    try {
                        buffer.drain(DRAINER);
                    }
                    finally {
                        threadPools.getBackgroundThreadPool().schedule(
                            this, tickInterval, TimeUnit.MILLISECONDS);
                    }
                    return null;
                }
            }, tickInterval, TimeUnit.MILLISECONDS);
        } else {
            buffer = null;
        }
    }

    @Override
    public Cancellable schedule(Cancellable cancellable, long time, TimeUnit unit) {
        if (buffer == null) {
            return NO_OP_CANCELLABLE;
        }

        // Example: schedule(c, 2, SECONDS) adds an entry of 2000 ms and returns the Cancellable
        // the wheel gives back.
        return buffer.add(unit.toMillis(time), cancellable);
    }

    /**
     * Falls back to 60000 when the property is unset or not an int; a parse failure throws
     * NumberFormatException, which is an IllegalArgumentException.
     */
    private static int getBufferSize() {
        final String value = System.getProperty(TIMEOUT_QUEUE_SIZE);

        try {
            return Integer.valueOf(value);
        } catch (NullPointerException e) {
            return DEFAULT_BUFFER_SIZE;
        } catch (IllegalArgumentException e) {
            return DEFAULT_BUFFER_SIZE;
        }
    }

    /**
     * Same parsing rule as getBufferSize, but as a long; a property value of -1 disables the
     * supervisor.
     */
    private static long getTickInterval() {
        final String value = System.getProperty(TIMEOUT_TICK_INTERVAL);

        try {
            return Long.valueOf(value);
        } catch (NullPointerException e) {
            return DEFAULT_TICK_INTERVAL;
        } catch (IllegalArgumentException e) {
            return DEFAULT_TICK_INTERVAL;
        }
    }

}
