package com.dortaria.diffusion.client.session.retry;

import java.util.Objects;

/**
 * Strategy for retrying operations.
 */
public final class RetryStrategy {

    /**
     * There will be no retry.
     */
    public static final RetryStrategy NO_RETRY = new RetryStrategy();

    /**
     * The interval in milliseconds to wait for next retry.
     */
    private final long interval;

    /**
     * The number of maximum attempts to retry before giving up.
     */
    private final int attempts;

    /**
     * Constructor. Used when retry is not desirable.
     */
    private RetryStrategy() {
        super();
        // Only NO_RETRY has attempts 0, because the public constructors reject anything below 1.
        // So toString's "No retry" branch is reached only for this instance.
        interval = 0;
        attempts = 0;
    }

    /**
     * Constructor with unlimited retry.
     *
     * @param interval the interval in milliseconds to wait for next retry
     */
    public RetryStrategy(long interval) {
        super();

        // Interval is in milliseconds and must be at least 1; zero or negative values throw.
        if (interval < 1L) {
            throw new IllegalArgumentException("Invalid interval");
        }

        this.interval = interval;
        // Integer.MAX_VALUE stands for unlimited. new RetryStrategy(500, Integer.MAX_VALUE) is
        // equal to, and prints the same as, new RetryStrategy(500).
        this.attempts = Integer.MAX_VALUE;
    }

    /**
     * Constructor.
     *
     * @param interval the interval in milliseconds to wait for next retry
     * @param attempts max number of retries before giving up
     */
    public RetryStrategy(long interval, int attempts) {
        super();

        if (interval < 1L) {
            throw new IllegalArgumentException("Invalid interval");
        }
        this.interval = interval;

        if (attempts < 1) {
            throw new IllegalArgumentException("Invalid attempts");
        }
        this.attempts = attempts;
    }

    /**
     * Get the interval in milliseconds to wait for next retry.
     *
     * @return the interval in milliseconds
     */
    public long getInterval() {
        return interval;
    }

    /**
     * Get the max number of retries before giving up.
     *
     * @return the max number of retries
     */
    public int getAttempts() {
        return attempts;
    }

    @Override
    public int hashCode() {
        return Objects.hash(interval, attempts);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RetryStrategy other)) {
            return false;
        }
        // Equality uses only interval and attempts, so no publicly constructed strategy can equal
        // NO_RETRY.
        return interval == other.interval && attempts == other.attempts;
    }

    @Override
    public String toString() {
        if (attempts == 0) {
            return "RetryStrategy [No retry]";
        }

        if (attempts == Integer.MAX_VALUE) {
            return "RetryStrategy [interval=" + interval + "ms, attempts=unlimited]";
        }

        return "RetryStrategy [interval=" + interval + "ms, attempts=" + attempts + "]";
    }
}
