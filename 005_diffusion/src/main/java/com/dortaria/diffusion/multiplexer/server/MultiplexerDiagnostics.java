package com.dortaria.diffusion.multiplexer.server;

import com.dortaria.diffusion.threads.MultiplexerOnly;

/**
 * Interpreter for multiplexer state, for reporting purposes.
 *
 */
interface MultiplexerDiagnostics {

    /**
     * Create the report given the state.
     * @param state state of the multiplexer
     * @param completeSessionUnregistration determines whether or not the report should include completely removed
     *  sessions. This should be true when generating a report for a given log diagnostic report event.
     * @return report message for logging
     */
    @MultiplexerOnly
    String createReport(ServerMultiplexerStateImpl state, boolean completeSessionUnregistration);

    /**
     * Create the report given the state.
     * @param state state of the multiplexer
     * @return report message for logging
     */
    @MultiplexerOnly
    default String createReport(ServerMultiplexerStateImpl state) {
        // Defaults to completing pending session unregistrations, which is what a diagnostic
        // report event needs.
        return createReport(state, true);
    }
}
