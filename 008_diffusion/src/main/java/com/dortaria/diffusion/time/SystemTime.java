package com.dortaria.diffusion.time;

/**
 * Wall clock time source.
 */
public final class SystemTime {

    private SystemTime() {
    }

    /**
     * @return the current time in milliseconds, as
     *         {@link System#currentTimeMillis()}
     */
    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
