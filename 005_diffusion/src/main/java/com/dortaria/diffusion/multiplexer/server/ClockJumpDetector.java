package com.dortaria.diffusion.multiplexer.server;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.time.SystemNanoTime;
import com.dortaria.diffusion.time.SystemTime;

import java.util.concurrent.TimeUnit;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * Measures the amount of wall-clock time elapsed between executions of {@link #check()}. If the wall-clock
 * time has changed by more than {@link #ALLOWED_JITTER} compared to how much the monotonic clock has changed
 * since the last check, a log message will be recorded. In addition, if the wall-clock time has changed
 * by more than the sampling interval plus {@link #ELAPSED_TOLERANCE}, a delay has occurred.
 *
 */
@NotThreadSafe
final class ClockJumpDetector {
    private static final Logger LOG = I18nLogger.getLogger(ClockJumpDetector.class);
    /**
     * Both tolerances are in milliseconds.
     */
    static final long ALLOWED_JITTER = 500;
    static final long ELAPSED_TOLERANCE = 5_000;

    private final long maximumInterval;
    private long lastWallMillis;
    private long lastNano;

    /**
     * Create a clock jump detector for the given check interval.
     * @param samplePeriod the time between each execution of {@link #check()} in millis.
     */
    ClockJumpDetector(long samplePeriod) {
        // For example, a sample period of 1000 ms gives a limit of 6000 ms before a delay is
        // reported.
        maximumInterval = samplePeriod + ELAPSED_TOLERANCE;
    }

    /**
     * Reset the clock.
     */
    void reset() {
        // This must run before the first check. Otherwise both last values are zero, and the first
        // check reports a delay and likely a jump.
        lastWallMillis = SystemTime.currentTimeMillis();
        lastNano = SystemNanoTime.nanoTime();
    }

    /**
     * Check the clocks. A return value of {@code true} indicates that the interval checked was within expectations.
     * A value of {@code false} indicates that some clock irregularity occurred, in which case a log message will
     * have been output to the log about it.
     *
     * @return false if a major clock irregularity was detected, true otherwise
     */
    boolean check() {
        final long nowMillis = SystemTime.currentTimeMillis();
        final long nowNano = SystemNanoTime.nanoTime();

        final long wallElapsed = nowMillis - lastWallMillis;
        boolean passed = true;

        if (wallElapsed > maximumInterval) {
            LOG.warn("MULTIPLEXER_CLOCK_DELAY", wallElapsed);
            passed = false;
        }

        // This truncates to whole milliseconds. The monotonic clock is not moved by wall-clock
        // adjustments, so the difference isolates those changes.
        final long nanoElapsed = TimeUnit.NANOSECONDS.toMillis(nowNano - lastNano);

        // For example, a wall elapsed time of 1700 against a monotonic 1000 gives 700, which is
        // over 500 and logged as a forward jump. A delay and a jump can both be logged in one
        // check.
        final long delta = wallElapsed - nanoElapsed;
        if (Math.abs(delta) > ALLOWED_JITTER) {
            if (delta > 0) {
                LOG.warn("MULTIPLEXER_CLOCK_JUMP_FORWARD", delta);
            } else {
                LOG.warn("MULTIPLEXER_CLOCK_JUMP_BACKWARD", -delta);
            }
            passed = false;
        }

        return passed;
    }
}
