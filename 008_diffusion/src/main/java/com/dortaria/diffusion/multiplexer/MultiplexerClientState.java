package com.dortaria.diffusion.multiplexer;

import com.dortaria.diffusion.multiplexer.diagnostics.SessionFields;
import com.dortaria.diffusion.threads.MultiplexerOnly;

import net.jcip.annotations.NotThreadSafe;

/**
 * Interface implemented to expose the {@link MultiplexerClient} state that
 * interacts with the multiplexer.
 */
@NotThreadSafe
@MultiplexerOnly
public interface MultiplexerClientState {
    /**
     * The id of a new multiplexer client not yet registered with the
     * multiplexer.
     */
    int INITIAL_ID = -1;

    /**
     * The id of a multiplexer client unregistered from the multiplexer.
     */
    int UNREGISTERED_ID = -2;

    /**
     * Register this client.
     *
     * @param state multiplexer state
     */
    void register(MultiplexerState state);

    /**
     * Unregister this client.
     *
     * @param state multiplexer state
     */
    void unregister(MultiplexerState state);

    /**
     * @return the id. Negative values indicate the client is not currently
     * registered with the multiplexer
     */
    int getIdentity();

    /**
     * Mark this client for processing if necessary.
     *
     * @return true, if the client needed to be marked for processing
     */
    boolean markForProcessing();

    /**
     * Process this client.
     *
     * @param state multiplexer state
     * @param now current time
     * @return true, if the client requires further processing
     */
    boolean process(MultiplexerState state, long now);

    /**
     * Should the client delay sending data?
     *
     * @param writeThresholdBytes write threshold for sending data
     * @return true, if the client chose to delay sending until more data has
     * accumulated
     */
    boolean delaySend(int writeThresholdBytes);

    /**
     * Trim the recovery buffer.
     *
     * @param state multiplexer state
     * @param now current time
     */
    void trimRecoveryBuffer(MultiplexerState state, long now);

    /**
     * Write multiplexer client state diagnostic information.
     *
     * @param record the record to write session fields to
     */
    void diagnosticReport(com.dortaria.diffusion.reports.Record<SessionFields> record);
}
