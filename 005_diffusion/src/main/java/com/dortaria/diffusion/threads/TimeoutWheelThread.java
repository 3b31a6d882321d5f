/*
 * Gives each thread a two-tier timeout wheel, made of a fine wheel with a configured tick length
 * and slot count plus a coarse tier added to it; the coarse tier's supervisor is what tasks
 * receive. postStart schedules the fine wheel's drainer on a background scheduler once per tick,
 * and preStop cancels it, so postStart must run before preStop.
 */
package com.dortaria.diffusion.threads;

import com.dortaria.diffusion.timeout.TimeoutSupervisor;
import com.dortaria.diffusion.timeout.TimeoutWheelImpl;
import com.dortaria.diffusion.util.concurrent.threads.FastThreadLocalThread;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Thread that provides a
 * {@link com.dortaria.diffusion.timeout.TimeoutSupervisor TimeoutSupervisor}
 * for use by tasks running on that thread.
 *
 */
final class TimeoutWheelThread extends FastThreadLocalThread {
    private static final int FINE_TIMEOUT_WHEEL_TICKS =
        ConfigurationUtils.getIntegerSystemProperty("diffusion.threadtimeoutwheel.size", 256);

    private static final int MILLISECONDS_PER_TICK =
        ConfigurationUtils.getIntegerSystemProperty("diffusion.threadtimeoutwheel.tickms", 128);

    private static final int COARSE_TIMEOUT_WHEEL_TICKS =
        ConfigurationUtils.getIntegerSystemProperty("diffusion.coarsethreadtimeoutwheel.size", 256);


    private final TimeoutWheelImpl fine = new TimeoutWheelImpl(MILLISECONDS_PER_TICK, FINE_TIMEOUT_WHEEL_TICKS);
    /**
     * Tasks receive the coarse tier's supervisor, while the fine wheel itself stays reachable
     * through timeoutWheel().
     */
    private final TimeoutSupervisor coarse = fine.addTier(COARSE_TIMEOUT_WHEEL_TICKS);

    private volatile ScheduledFuture<?> drainTask;


    TimeoutWheelThread(Runnable runnable, String name) {
        super(runnable, name);
    }

    TimeoutSupervisor getTimeoutSupervisor() {
        return coarse;
    }

    void postStart(ScheduledExecutorService background, Executor executor) {
        // The tick length is read back from the wheel rather than taken from the constant. With
        // the default of 128, the drainer first runs 128 ms after postStart, then 128 ms after
        // each run ends.
        final long resolvedMillisecondsPerTick = fine.millisecondsPerTick();
        drainTask =
            background.scheduleWithFixedDelay(fine.createDrainer(executor),
                resolvedMillisecondsPerTick,
                resolvedMillisecondsPerTick,
                TimeUnit.MILLISECONDS);
    }

    void preStop() {
        // cancel(false) lets a drain already in progress finish. If postStart never ran, drainTask
        // is still null here and this throws NullPointerException.
        drainTask.cancel(false);
    }

    TimeoutWheelImpl timeoutWheel() {
        return fine;
    }
}
