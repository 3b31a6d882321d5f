package com.dortaria.adapters.common.client;

import com.dortaria.diffusion.client.session.reconnect.ReconnectionStrategy;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;

/**
 * An implementation of {@link ReconnectionStrategy} which will attempt to reconnect (after a timeout) on connection
 * loss.
 */
@ThreadSafe public class ReconnectionStrategyImpl implements ReconnectionStrategy {

    private final long diffusionReconnectIntervalMs;

    /**
     * A single thread runs the scheduled reconnection attempts one at a time.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    public ReconnectionStrategyImpl(final long diffusionReconnectIntervalMs) {
        this.diffusionReconnectIntervalMs = diffusionReconnectIntervalMs;
    }

    @Override
    public synchronized void performReconnection(final ReconnectionAttempt reconnectionAttempt) {
        // Each call schedules one attempt after the same fixed delay; the delay never grows
        // between attempts.
        scheduler.schedule(reconnectionAttempt::start, diffusionReconnectIntervalMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Cancels the pending attempts and ends the thread that runs them.
     */
    public void shutdown() {
        scheduler.shutdownNow();
    }
}
