/*
 * Each reconnection attempt is started after the same fixed delay on the supplied scheduler. There
 * is no backoff and no attempt limit.
 */
package com.dortaria.diffusion.fanout;

import com.dortaria.diffusion.client.session.reconnect.ReconnectionStrategy;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.Immutable;

/**
 * Schedule reconnection after a fixed delay.
 */
@Immutable
final class FanOutReconnectionStrategy implements ReconnectionStrategy {

    private final ScheduledExecutorService theScheduler;
    /**
     * A delay in milliseconds, as passed to schedule.
     */
    private final int theDelay;

    /**
     * Constructor.
     */
    FanOutReconnectionStrategy(
        ScheduledExecutorService scheduler,
        int delay) {

        theScheduler = scheduler;
        theDelay = delay;
    }

    @Override
    public void performReconnection(final ReconnectionAttempt reconnection) {
        theScheduler
            .schedule(
                new Runnable() {
                    @Override
                    public void run() {
                        // Runs on a scheduler thread, not on the caller of performReconnection.
                        reconnection.start();
                    }
                },
                theDelay,
                TimeUnit.MILLISECONDS);
    }
}
