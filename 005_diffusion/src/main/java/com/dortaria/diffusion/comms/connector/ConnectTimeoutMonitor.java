package com.dortaria.diffusion.comms.connector;

import com.dortaria.diffusion.io.nio.InboundTask;
import com.dortaria.diffusion.io.nio.SelectorOperations;
import com.dortaria.diffusion.timeout.TimeoutWheelImpl;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Monitors readiness to read for a specific selector for the the purpose
 * of managing connect timeouts.
 *
 */
final class ConnectTimeoutMonitor {

    /**
     * The wheel has this many slots. The value comes from a system property and defaults to 32.
     */
    private static final int TICKS_PER_WHEEL =
        ConfigurationUtils.getIntegerSystemProperty("diffusion.connectiontimeoutwheel.size", 32);


    private final TimeoutWheelImpl wheel;
    private final long timeout;

    /**
     * Constructor.
     *
     * @param timeout connection timeout in milliseconds
     */
    ConnectTimeoutMonitor(long timeout) {
        this.timeout = timeout;
        // The tick length is the timeout divided by the slot count, using integer division. For
        // example, 10000 ms / 32 gives 312 ms per tick. start schedules using the wheel's resolved
        // tick, not this quotient.
        this.wheel = new TimeoutWheelImpl(timeout/TICKS_PER_WHEEL, TICKS_PER_WHEEL);
    }

    /**
     * Start the periodic task that drains expired timeouts from the wheel,
     * running them on the selector's thread.
     *
     * @param scheduler schedules the drain task
     * @param selector the selector to run expired timeouts on
     */
    void start(ScheduledExecutorService scheduler, SelectorOperations selector) {
        // Expired timeouts are passed to selector.request, so they run on the selector's thread
        // rather than the scheduler's.
        final Runnable drainTask = wheel.createDrainer(x -> selector.request(s -> x.run()));
        long resolvedMillisecondsPerTick = wheel.millisecondsPerTick();
        // With a fixed delay, a slow drain pushes the next one later instead of letting runs
        // overlap.
        scheduler.scheduleWithFixedDelay(
            drainTask::run,
            resolvedMillisecondsPerTick,
            resolvedMillisecondsPerTick,
            TimeUnit.MILLISECONDS);
    }

    /**
     * Schedules the connection timeout of an inbound task. The task is
     * notified once the configured connection timeout has elapsed.
     */
    void addTask(InboundTask task) {
        // Expiry is only as precise as one tick of the wheel.
        wheel.scheduleTimeout(now -> task.onConnectionTimeout(), timeout, TimeUnit.MILLISECONDS);
    }
}
