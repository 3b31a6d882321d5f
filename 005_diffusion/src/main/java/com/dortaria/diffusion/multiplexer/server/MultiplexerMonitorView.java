package com.dortaria.diffusion.multiplexer.server;

/**
 * A view of a multiplexer's progress, for monitoring that it is alive and
 * not stuck.
 */
public interface MultiplexerMonitorView {

    /**
     * @return the thread that runs the multiplexer
     */
    Thread getMultiplexerThread();

    /**
     * @return the number of the current cycle
     */
    long getCurrentCycle();

    /**
     * @return the number of events processed
     */
    long getEventsProcessed();

    /**
     * @return the number of clients processed
     */
    long getClientsProcessed();

    /**
     * @return the number of cycles in which there was nothing to do
     */
    long getIdleCycles();
}
