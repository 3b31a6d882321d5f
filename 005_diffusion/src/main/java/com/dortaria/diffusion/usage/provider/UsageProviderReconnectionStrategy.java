/*
 * Defers each reconnection attempt by a fixed number of milliseconds on the supplied scheduler
 * instead of starting it at once. Both fields are set only in the constructor, so every attempt
 * waits the same delay; with a delay of 500, the attempt's start runs half a second after
 * performReconnection returns.
 */
package com.dortaria.diffusion.usage.provider;

import com.dortaria.diffusion.client.session.reconnect.ReconnectionStrategy;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.Immutable;

/**
 * A {@link ReconnectionStrategy} that uses a fixed interval for reconnections.
 */
@Immutable
final class UsageProviderReconnectionStrategy
    implements ReconnectionStrategy {

    private final ScheduledExecutorService theScheduler;
    private final int theDelay;

    UsageProviderReconnectionStrategy(
        ScheduledExecutorService scheduler, int delay) {

        theScheduler = scheduler;
        theDelay = delay;
    }

    @Override
    public void performReconnection(ReconnectionAttempt reconnection) {
        theScheduler.schedule(
            reconnection::start, theDelay, TimeUnit.MILLISECONDS);
    }

}
