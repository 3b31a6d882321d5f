package com.dortaria.diffusion.command.client.v4.reconnect;

import com.dortaria.diffusion.client.session.reconnect.ReconnectionStrategy;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;

import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

/**
 * Default implementation for reconnection.
 * <p>
 * Each attempt is performed after a random delay within a window of 5
 * seconds. The larger the attempt number, up to 6, the later the window starts.
 * eg: attempt 2 could be scheduled anytime between 5 seconds and 10 seconds.
 *
 */
public final class DefaultReconnectionStrategy implements ReconnectionStrategy {
    static final long WINDOW_SIZE_MS = 5000;
    static final int MAX_ATTEMPT = 6;

    private final CommonThreadPools threadPools;

    /**
     * Constructor.
     * @param threadPools used for scheduling the reconnection attempts
     */
    public DefaultReconnectionStrategy(CommonThreadPools threadPools) {
        this.threadPools = threadPools;
    }

    @Override
    public void performReconnection(ReconnectionAttempt attempt) {
        // Returns at once. The attempt starts later on the background pool, after the computed
        // delay.
        threadPools.getBackgroundThreadPool()
            .schedule(attempt::start, computeDelay(attempt.getAttempt()), TimeUnit.MILLISECONDS);
    }

    /**
     * Generates a random delay within a specific window size based on given attempt number..
     *
     * @param attempt Attempt number. (greater or equal to 1)
     * @return random delay within a specific window size in milliseconds.
     */
    private static long computeDelay(int attempt) {
        // Attempts past 6 are held at 6, so the delay never reaches 30 s. For example, attempt 9
        // falls in [25000, 30000).
        attempt = Math.min(attempt, MAX_ATTEMPT);
        // Expects attempt >= 1. Attempt 2 gives a window of [5000, 10000) ms.
        long windowStart = (attempt - 1) * WINDOW_SIZE_MS;
        long windowEnd = (attempt) * WINDOW_SIZE_MS;

        // The upper bound is exclusive, so the delay is always below windowEnd.
        return ThreadLocalRandom.current().nextLong(windowStart, windowEnd);
    }
}
