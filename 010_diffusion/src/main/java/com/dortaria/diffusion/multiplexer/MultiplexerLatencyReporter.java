/*
 * Receives multiplexer processing latencies. NULL_REPORTER discards every report, so it can serve
 * as a default that needs no null checks.
 */
package com.dortaria.diffusion.multiplexer;

/**
 * API for multiplexer processing latency reporting.
 */
public interface MultiplexerLatencyReporter {

    /**
     * EventDrivenMultiplexer passes milliseconds timed around one client's processing.
     */
    public void reportProcessingLatency(long latency);

    public static final MultiplexerLatencyReporter NULL_REPORTER =
        new MultiplexerLatencyReporter() {

            @Override
            public void reportProcessingLatency(long latency) {
                // do nothing
            }
        };

}
