/*
 * Reports slow multiplexer cycles by logging them at info level through the single enum instance,
 * passing the cycle count, event and client counts and their latencies to a keyed log message.
 */
package com.dortaria.diffusion.multiplexer.impl;

import com.dortaria.diffusion.logs.i18n.I18nLogger;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * A MultiplexerReporter that just logs.
 */
@Immutable
public enum LoggingMultiplexerReporter implements MultiplexerReporter {

    /**
     * Single static instance.
     */
    INSTANCE;

    private static final Logger LOG = I18nLogger.getLogger(LoggingMultiplexerReporter.class);

    @Override
    public void reportSlowCycle(
        final long cycles,
        final int events,
        final long eventsLatency,
        final int clients,
        final long clientsLatency) {
        // Arguments follow the parameter order, so the message's placeholders must match it.
        LOG.info(
            "MULTIPLEXER_LATENCY_WARNING",
            cycles,
            events,
            eventsLatency,
            clients,
            clientsLatency);
    }
}
