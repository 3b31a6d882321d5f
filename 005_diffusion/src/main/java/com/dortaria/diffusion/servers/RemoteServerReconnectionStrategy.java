package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.session.reconnect.ReconnectionStrategy;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.Immutable;

/**
 * A simple client reconnection strategy that reconnects after {@code N} milliseconds.
 * <p>
 * It uses a {@link ScheduledExecutorService} to schedule the reconnections.
 *
 */
@Immutable
final class RemoteServerReconnectionStrategy implements ReconnectionStrategy {
    private final ScheduledExecutorService theScheduler;
    private final int theDelay;

    /**
     * Construct a {@link RemoteServerReconnectionStrategy}.
     *
     * @param scheduler the {@link ScheduledExecutorService}
     * @param delay the delay in milliseconds
     */
    RemoteServerReconnectionStrategy(ScheduledExecutorService scheduler, int delay) {
        theScheduler = scheduler;
        theDelay = delay;
    }

    @Override
    public void performReconnection(ReconnectionAttempt reconnection) {
        // Every attempt waits the same fixed delay with no backoff. The returned future is
        // discarded, so a scheduled attempt cannot be cancelled here.
        theScheduler.schedule(reconnection::start, theDelay, TimeUnit.MILLISECONDS);
    }
}
