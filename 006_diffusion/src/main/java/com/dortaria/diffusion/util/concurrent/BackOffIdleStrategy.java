package com.dortaria.diffusion.util.concurrent;

import java.util.concurrent.locks.LockSupport;

/**
 * A backoff strategy that progresses from busy wait to yield to progressive
 * sleep.
 */
public final class BackOffIdleStrategy implements IdleStrategy {

    /**
     * A property that can override the value of {@link #BACKOFF_PARK_NANOS
     * BACKOFF_PARK_NANOS}
     */
    public static final String BACKOFF_PARK_NANOS_PROPERTY = "diffusion.backoff.park.nanos";

    /**
     * A property that can override the value of {@link #BACKOFF_MAX_PARK_NANOS
     * BACKOFF_MAX_PARK_NANOS}.
     */
    public static final String BACKOFF_MAX_PARK_NANOS_PROPERTY = "diffusion.backoff.max.park.nanos";

    /**
     * The time for which methods should park whilst on the low activity end of
     * the backoff.
     */
    private static final long BACKOFF_PARK_NANOS =
        Long.getLong(BACKOFF_PARK_NANOS_PROPERTY, 100_000L);

    /**
     * The absolute maximum time for which methods should park.
     */
    private static final long BACKOFF_MAX_PARK_NANOS =
        Long.getLong(BACKOFF_MAX_PARK_NANOS_PROPERTY, 1_000_000L);

    @Override
    public int idle(int counter) {
        // Up to 1,000 calls nothing waits and the caller busy-spins, from 1,001 to 2,000 it
        // yields, and above 20,000 the park stops growing and uses the maximum.
        if (counter > 20_000) {
            LockSupport.parkNanos(BACKOFF_MAX_PARK_NANOS);
        }
        else if (counter > 2_000) {
            // The park grows by one base period per 2,000 calls. With the defaults, counter 5,000
            // parks 200,000 ns and 19,999 parks 900,000 ns.
            LockSupport.parkNanos(BACKOFF_PARK_NANOS * (counter / 2_000));
        }
        else if (counter > 1_000) {
            Thread.yield();
        }

        return counter + 1;
    }
}
