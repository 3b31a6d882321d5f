package com.dortaria.diffusion.flowcontrol;

import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Flow control that sleeps, or spins when the pressure is low, to apply back pressure.
 * <p>
 * System properties configure the flow control. The sleep time, in nanoseconds, of a pressure of 1.0
 * is set by:
 * <pre>
 * <code>
 * diffusion.flowcontrol.sleeptime = {@code <time>}
 * </code>
 * </pre>
 * This is 100 milliseconds by default.
 *
 * The period that the flow measurements are logged is set by:
 * <pre>
 * <code>
 * diffusion.flowcontrol.logperiod = {@code <time>}
 * </code>
 * </pre>
 * This is in milliseconds and 30 seconds (30000 milliseconds) by default.
 */
@ThreadSafe
final class SleepingFlowControl implements FlowControl {
    private static final int LOG_PERIOD_MS =
            ConfigurationUtils.getIntegerSystemProperty("diffusion.flowcontrol.logperiod", 30000);
    private static final double SPIN_THRESHOLD =
            ConfigurationUtils.getDoubleSystemProperty("diffusion.flowcontrol.spin_threshold", 0.005d);
    private static final int SPIN_LOOP_FACTOR =
            ConfigurationUtils.getIntegerSystemProperty("diffusion.flowcontrol.spin_loop_factor", 1_000_000);
    private static final Logger LOG = LoggerFactory.getLogger(SleepingFlowControl.class);

    private final FlowMeasurement measurement;
    private final long sleepTimeNanos;
    private final PressureCalculator strategy;
    private final ScheduledExecutorService scheduledExecutor;

    @GuardedBy("this")
    private Future<?> scheduledTask;

    SleepingFlowControl(
            long sleepTimeNanos,
            PressureCalculator calculator,
            FlowMeasurement measurement,
            ScheduledExecutorService scheduledExecutor) {

        this.measurement = measurement;
        this.sleepTimeNanos = sleepTimeNanos;
        this.strategy = calculator;
        this.scheduledExecutor = scheduledExecutor;
    }

    @Override
    public void apply() {
        double pressure = measurement.toPressure(strategy);
        if (LOG.isDebugEnabled()) {
            LOG.debug("pressure={}", pressure);
        }
        // Below the threshold (0.005 by default) it spins instead of parking. Loops = factor ×
        // pressure, e.g. 1,000,000 × 0.004 = 4,000 spin waits. A pressure of 0 spins zero times.
        if (pressure < SPIN_THRESHOLD) {
            double loops = SPIN_LOOP_FACTOR * pressure;
            for (int i = 0; i < loops; i++) {
                Thread.onSpinWait();
            }
        } else {
            // Sleep grows with pressure: 0.5 × 100 ms = 50 ms. A pressure above 1.0 sleeps longer
            // than the configured time.
            long t = (long) (pressure * sleepTimeNanos);
            LockSupport.parkNanos(t);
        }
        // Thread.interrupted() clears the flag, and parkNanos returns early on an interrupt. An
        // interrupt during the wait, or one already pending, is therefore turned into a
        // DiffusionInterruptedException rather than lost.
        if (Thread.interrupted()) {
            throw new DiffusionInterruptedException();
        }
    }

    @Override
    public void startLogging() {
        // Locked so that concurrent or repeated calls schedule at most one logging task.
        synchronized (this) {
            if (scheduledTask == null) {
                FlowMeasurementLogger logger = new FlowMeasurementLogger(measurement);
                // The first log comes one period after starting, then one period after each run
                // ends.
                scheduledTask = scheduledExecutor.scheduleWithFixedDelay(
                    logger.logTask(),
                    LOG_PERIOD_MS,
                    LOG_PERIOD_MS,
                    TimeUnit.MILLISECONDS);
            }
        }
    }

    @Override
    public void stopLogging() {
        synchronized (this) {
            if (scheduledTask != null) {
                // cancel(false) lets a log run already in progress finish. Clearing the field lets
                // a later startLogging schedule again.
                scheduledTask.cancel(false);
                scheduledTask = null;
            }
        }
    }
}
