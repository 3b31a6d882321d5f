package com.dortaria.diffusion.client.session.retry;

import java.util.Objects;

/**
 * Configuration for the retry strategy (regular intervals and a maximum number of attempts) for session recovery.
 */
public final class RetryStrategy {

    /**
     * Turns off session tree recovery.
     */
    public static final RetryStrategy NO_RETRY = new RetryStrategy();

    private final long interval;
    private final int attempts;

    /**
     * Create a new retry strategy with the supplied interval and an unlimited number of attempts.
     *
     * @param interval retry delay in milliseconds
     */
    public RetryStrategy(long interval) {
        if (interval < 1) {
            throw new IllegalArgumentException("Invalid interval");
        }
        this.interval = interval;
        // Integer.MAX_VALUE stands for unlimited attempts, so new RetryStrategy(500) equals new
        // RetryStrategy(500, Integer.MAX_VALUE).
        this.attempts = Integer.MAX_VALUE;
    }

    /**
     * Create a new retry strategy with the supplied values.
     *
     * @param interval retry delay in milliseconds
     * @param attempts number of retries
     */
    public RetryStrategy(long interval, int attempts) {
        if (interval < 1) {
            throw new IllegalArgumentException("Invalid interval");
        }
        this.interval = interval;
        if (attempts < 1) {
            throw new IllegalArgumentException("Invalid attempts");
        }
        this.attempts = attempts;
    }

    /**
     * Only NO_RETRY is built here; the public constructors reject zero, so zero attempts
     * identifies it.
     */
    private RetryStrategy() {
        this.interval = 0;
        this.attempts = 0;
    }

    /**
     * Return the interval (in milliseconds) between successive retries.
     * @return the interval (in milliseconds)
     */
    public long getInterval() {
        return interval;
    }

    /**
     * Return the maximum number of recovery attempts.
     * @return the number of attempts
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
        if (!(obj instanceof RetryStrategy)) {
            return false;
        }
        final RetryStrategy other = (RetryStrategy) obj;
        // Both fields take part, so NO_RETRY (0, 0) never equals a strategy made through a public
        // constructor.
        return interval == other.interval && attempts == other.attempts;
    }

    @Override
    public String toString() {
        // Checked first because only NO_RETRY has zero attempts, and its zero interval is not
        // shown.
        if (attempts == 0) {
            return "RetryStrategy [No retry]";
        }
        if (attempts == Integer.MAX_VALUE) {
            return "RetryStrategy [interval=" + interval + "ms, attempts=unlimited]";
        }
        return "RetryStrategy [interval=" + interval + "ms, attempts=" + attempts + "]";
    }
}
