package com.dortaria.diffusion.multiplexer;

import com.dortaria.diffusion.multiplexer.diagnostics.SessionFields;
import com.dortaria.diffusion.threads.MultiplexerOnly;

/**
 * Abstract {@link MultiplexerClientState} and {@link MultiplexerClient}
 * implementation.
 *
 * @param <T> Multiplexer type
 */
public abstract class BaseMultiplexerClient<T extends Multiplexer>
        implements MultiplexerClient, MultiplexerClientState {
    /**
     * The multiplexer.
     */
    private final T multiplexer;

    /**
     * The multiplexer client identity.
     */
    @MultiplexerOnly
    private int identity = INITIAL_ID;

    /**
     * Indicates the client has been marked for processing (but has not been
     * processed yet).
     */
    @MultiplexerOnly
    private boolean markedForProcessing;

    /**
     * Constructor.
     *
     * @param multiplexer multiplexer
     */
    protected BaseMultiplexerClient(T multiplexer) {
        this.multiplexer = multiplexer;
    }

    /**
     * @return the multiplexer
     */
    protected final T getMultiplexer() {
        return multiplexer;
    }

    @Override
    public final void enqueueEvent(MultiplexerEvent<?> e) {
        multiplexer.enqueueEvent(e);
    }

    @MultiplexerOnly
    @Override
    public final void register(MultiplexerState state) {
        // Registration happens only from INITIAL_ID. A repeated call is ignored, and an
        // unregistered client (UNREGISTERED_ID) can never register again.
        if (identity == INITIAL_ID) {
            identity = state.register(this);
        }
    }

    @MultiplexerOnly
    protected final boolean isRegistered() {
        // Both INITIAL_ID (-1) and UNREGISTERED_ID (-2) are negative, so this is true only between
        // register and unregister.
        return identity >= 0;
    }

    @MultiplexerOnly
    @Override
    public final void unregister(MultiplexerState state) {
        int oldIdentity = this.identity;
        if (oldIdentity >= 0) {
            // The identity is cleared before the callbacks run, so a repeated or reentrant
            // unregister sees a negative identity and does nothing.
            this.identity = UNREGISTERED_ID;

            // Let the multiplexer know first
            state.unregister(oldIdentity);

            // Do additional cleanup
            doUnregister(state);
        }
    }

    @Override
    public final int getIdentity() {
        return identity;
    }

    /**
     * Make any derived class specific unregistration calls. Called from
     * {@link #unregister(MultiplexerState)}.
     *
     * @param state multiplexer state.
     */
    @MultiplexerOnly
    protected void doUnregister(MultiplexerState state) {
    }

    @Override
    @MultiplexerOnly
    public final boolean markForProcessing() {
        // Returns true only on the first marking since the last markProcessed, so a caller can
        // queue the client once. Unregistered clients are never marked.
        if (isRegistered() && !markedForProcessing) {
            markedForProcessing = true;
            return true;
        }
        return false;
    }

    @MultiplexerOnly
    protected final void markProcessed() {
        // Allows the next markForProcessing to succeed and queue the client again.
        markedForProcessing = false;
    }

    @MultiplexerOnly
    @Override
    public boolean delaySend(int writeThresholdBytes) {
        return false;
    }

    @MultiplexerOnly
    @Override
    public void trimRecoveryBuffer(MultiplexerState state, long now) {
        // Nothing to trim: subclasses that keep a recovery buffer override this. A timer left by a
        // closed client whose identity this one took can still fall due here.
    }

    @MultiplexerOnly
    @Override
    public void diagnosticReport(com.dortaria.diffusion.reports.Record<SessionFields> record) {
        record.set(SessionFields.ID, identity);
        record.set(SessionFields.REQUIRES_PROCESSING, markedForProcessing);
    }
}
