package com.dortaria.diffusion.timeout;

/**
 * Task scheduled on the time wheel.
 * <p>
 * Accepts the current time as an argument so can be passed directly to {@code drain()}
 * without meaningfully affecting timeout lengths.
 *
 */
@FunctionalInterface
public interface TimeoutTask {
    /**
     * Handles the timeout.
     * @param time the current system time in ms precision.
     */
    void onTimeout(long time);
}
