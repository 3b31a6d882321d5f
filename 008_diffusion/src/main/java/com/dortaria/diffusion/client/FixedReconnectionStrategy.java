package com.dortaria.diffusion.client;

import com.dortaria.diffusion.client.session.reconnect.ReconnectionStrategy;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 *
 * A reconnection strategy with a fixed interval between re-connection
 * attempts.
 *
 */
public final class FixedReconnectionStrategy implements ReconnectionStrategy {

    /**
     * An executor to schedule re-connection attempts.
     */
    private final ScheduledExecutorService theExecutorService;

    /**
     * The gap between re-connection attempts (ms).
     */
    private final long theInterval;

    /**
     * Constructor.
     *
     * @param executorService
     *            the executor service to use to schedule re-connection
     *            attempts.
     * @param interval
     *            the interval in milliseconds
     */
    public FixedReconnectionStrategy(
            ScheduledExecutorService executorService,
            long interval) {

        // Neither argument is checked here. A null executor fails only when the first reconnection
        // is scheduled.
        theExecutorService = executorService;
        // Interval is in milliseconds. Zero or negative values are treated by the executor as
        // requests to run immediately.
        theInterval = interval;
    }

    @Override
    public void performReconnection(ReconnectionAttempt reconnection) {
        // Each call schedules one delayed start with the same fixed gap. The returned future is
        // dropped, so a scheduled attempt cannot be cancelled from here.
        theExecutorService.schedule(
                reconnection::start,
                theInterval,
                TimeUnit.MILLISECONDS);
    }

}
