package com.dortaria.diffusion.util.concurrent;

/**
 * Access to a random number generator of the current thread.
 */
public final class ThreadLocalRandom {

    private ThreadLocalRandom() {
    }

    /**
     * @return the random number generator of the current thread
     */
    public static java.util.concurrent.ThreadLocalRandom current() {
        return java.util.concurrent.ThreadLocalRandom.current();
    }
}
