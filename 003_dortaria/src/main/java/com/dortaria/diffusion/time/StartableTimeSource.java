package com.dortaria.diffusion.time;

/**
 * A {@link TimeSource} that can be started.
 */

public interface StartableTimeSource extends TimeSource {
    /**
     * Start the time source.
     */
    void start();

    /**
     * Returns the {@link System#currentTimeMillis()}
     * when the time source was started.
     */
    long startTimeMillis();
}
