package com.dortaria.diffusion.time;

/**
 * This provides a mockable way to get system times.
 *
 */
public interface TimeSource {

    /**
     * @return nanoTime in nanoseconds
     */
    long nanoTime();

    /**
     * @return currentTimeMillis in milliseconds
     */
    long currentTimeMillis();
}
