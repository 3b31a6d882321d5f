/*
 * Checks that a MultiplexerRecorder, set with the default latency warning from ServerConfigImpl,
 * makes no report for a cycle that processes nothing.
 */
package com.dortaria.diffusion.multiplexer.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.multiplexer.impl.MultiplexerRecorder;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * The recorder of a multiplexer as MultiplexerManagerImpl makes it, with the server's default
 * configuration.
 */
class IdleMultiplexerTest {

    @Test
    void anIdleCycleIsNotReportedAsSlow() {
        final AtomicInteger reports = new AtomicInteger();
        // The reporter only counts how often it is called, so a count of zero means no report was
        // made.
        final MultiplexerRecorder recorder = new MultiplexerRecorder(
            (cycles, events, eventsLatency, clients, clientsLatency) -> reports.incrementAndGet(),
            new ServerConfigImpl().getMultiplexerConfiguration().getLatencyWarning());

        // A whole cycle with no events and no clients, ended with true.
        recorder.startCycle();
        recorder.updateTime();
        recorder.eventsProcessed(0);
        recorder.clientsProcessed(0);
        recorder.endCycle(true);

        assertEquals(0, reports.get());
    }
}
