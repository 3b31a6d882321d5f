/*
 * Supplies zero interval and zero attempts, and maps back to RetryStrategy.NO_RETRY, so
 * fromStrategy and toStrategy round-trip.
 */
package com.dortaria.diffusion.client;

import com.dortaria.diffusion.client.session.retry.RetryStrategy;

import java.util.concurrent.TimeUnit;

/**
 * A no retry policy.
 *
 */
final class NoRetryPolicy implements InternalRetryPolicy {

    @Override
    public RetryStrategy toStrategy() {
        return RetryStrategy.NO_RETRY;
    }

    @Override
    public long calculateInterval(int attempt) {
        return 0;
    }

    @Override
    public long interval() {
        return 0;
    }

    @Override
    public TimeUnit timeUnit() {
        // There is no unit, so calling toMillis on this result throws NullPointerException.
        return null;
    }

    @Override
    public int attempts() {
        return 0;
    }

}
