package com.dortaria.diffusion.multiplexer.impl;

/**
 * Told of multiplexer cycles that took too long.
 */
public interface MultiplexerReporter {

    /**
     * Report a slow cycle.
     *
     * @param cycles the number of the cycle
     * @param events the number of events processed in the cycle
     * @param eventsLatency the time taken processing the events, in milliseconds
     * @param clients the number of clients processed in the cycle
     * @param clientsLatency the time taken processing the clients, in milliseconds
     */
    void reportSlowCycle(long cycles, int events, long eventsLatency, int clients, long clientsLatency);
}
