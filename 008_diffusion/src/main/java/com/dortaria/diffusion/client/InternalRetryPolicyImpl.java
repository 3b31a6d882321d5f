/*
 * Holds an interval, its time unit, an attempt count and a backoff calculator as an immutable
 * record. calculateInterval passes the timing values to the calculator, and toStrategy converts
 * back to a RetryStrategy in milliseconds.
 */
package com.dortaria.diffusion.client;

import com.dortaria.diffusion.client.session.retry.RetryStrategy;

import java.util.concurrent.TimeUnit;

/**
 * An implementation of {@link InternalRetryPolicy}.
 *
 */
public record InternalRetryPolicyImpl(long interval, TimeUnit timeUnit, int attempts,
    InternalRetryPolicy.BackoffCalculator backoff) implements InternalRetryPolicy {

    @Override
    public RetryStrategy toStrategy() {
        // The interval is converted to milliseconds, so 2 with SECONDS gives a strategy interval
        // of 2000.
        return new RetryStrategy(
            timeUnit().toMillis(interval()),
            attempts()
        );
    }

    @Override
    public long calculateInterval(int attempt) {
        return backoff().calculate(interval(), timeUnit(), attempt);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(100);
        sb.append("Retry Policy[Interval=").append(interval)
            .append(' ').append(timeUnit)
            .append(", Attempts=").append(attempts)
            .append(", Backoff=");

        // This is an identity check against the shared NO_BACKOFF constant; any other calculator
        // is shown by its class's simple name.
        if (backoff == BackoffCalculator.NO_BACKOFF) {
            sb.append("None");
        } else {
            sb.append(backoff.getClass().getSimpleName());
        }
        sb.append(']');

        return sb.toString();
    }

}
