package com.dortaria.diffusion.multiplexer;

/**
 * Interface to allow a multiplexer to report multiplexer latency.
 * <p>
 * Note: because the {@link #reportProcessingLatency(long)} method is called on the multiplexer thread it should make no
 * reference to the multiplexer.
 *
 */
public interface MultiplexerLatencyReporter {

    /**
     * Report the time it took for a client to process.
     *
     * @param latency The time taken by the client to process (in millis).
     */
    void reportProcessingLatency(long latency);
}
