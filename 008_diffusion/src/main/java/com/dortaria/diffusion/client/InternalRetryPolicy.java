package com.dortaria.diffusion.client;

import com.dortaria.diffusion.client.session.retry.RetryStrategy;

import java.util.concurrent.TimeUnit;

/**
 * A retry policy.
 *
 */
public interface InternalRetryPolicy {

    /**
     * A policy that does not retry.
     */
    InternalRetryPolicy NO_RETRY = new NoRetryPolicy();

    /**
     * @param strategy the strategy.
     * @return a {@link InternalRetryPolicy} object
     */
    static InternalRetryPolicy fromStrategy(RetryStrategy strategy) {
        // Null and the NO_RETRY constant, compared by identity, both map to the shared no-retry
        // policy. A different RetryStrategy instance with the same values takes the branch below.
        if (strategy == null || strategy == RetryStrategy.NO_RETRY) {
            return NO_RETRY;
        }
        // The strategy's interval is read as milliseconds and no backoff is applied. For example,
        // an interval of 500 gives calculateInterval(n) = 500 for every attempt n.
        return new InternalRetryPolicyImpl(
            strategy.getInterval(),
            TimeUnit.MILLISECONDS,
            strategy.getAttempts(),
            BackoffCalculator.NO_BACKOFF
        );
    }

    /**
     * @return the equivalent {@link RetryStrategy}.
     */
    RetryStrategy toStrategy();

    /**
     * @return the retry interval
     */
    long interval();

    /**
     * @return the units for the retry interval
     */
    TimeUnit timeUnit();

    /**
     * @return the number of retry attempts
     */
    int attempts();

    /**
     * @param attempt for which the interval will be calculated
     * @return the interval for the specified attempt in milliseconds.
     */
    long calculateInterval(int attempt);

    /**
     * A functional interface to perform backoff calculations.
     */
    interface BackoffCalculator {

        /**
         * A backoff calculator which doesn't perform any calculations. The
         * interval is always used.
         */
        BackoffCalculator NO_BACKOFF = (interval, intervalTimeUnit, attempt)
            -> intervalTimeUnit.toMillis(interval);

        /**
         * @param interval between retries
         * @param intervalTimeUnit the unit of time for the interval
         * @param attempt the attempt number the interval is being calculated
         * for.
         * @return the interval in ms
         */
        long calculate(long interval, TimeUnit intervalTimeUnit, int attempt);

    }
}
