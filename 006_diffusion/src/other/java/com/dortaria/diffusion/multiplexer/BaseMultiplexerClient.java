package com.dortaria.diffusion.multiplexer;

/**
 * A convenience implementation of a {@link com.dortaria.diffusion.multiplexer.MultiplexerClient}
 */
public abstract class BaseMultiplexerClient implements MultiplexerClient {

    /** The multiplexer. */
    protected Multiplexer multiplexer;

    @Override
    public final Multiplexer getMultiplexer() {
        return multiplexer;
    }

    @Override
    public final void setMultiplexer(Multiplexer multiplexer) {
        final Multiplexer old = this.multiplexer;
        // The only moves allowed are setting from null or clearing to null. Assigning over a
        // different multiplexer trips this when assertions are enabled.
        assert (old == null || multiplexer == null) : old; // forced reassignment fails
        this.multiplexer = multiplexer;
    }

    /**
     * Answer whether the multiplexer has been set.
     *
     * @return <code>true</code> if the multiplexer is set, <code>false</code> otherwise.
     */
    public final boolean isRegistered() {
        return multiplexer != null;
    }

    /**
     * Answer whether the current thread is the multiplexer thread.
     *
     * @return <code>true</code> if the current thread is the multiplexer thread, <code>false</code> otherwise.
     * This method never returns <code>true</code> when the multiplexer is set to <code>null</code>.
     */
    protected final boolean isMultiplexerThread() {
        // The field is read once into a local, so a clear between the null check and the call
        // cannot cause a NullPointerException.
        final Multiplexer myMxer = getMultiplexer();
        return myMxer != null && myMxer.isMultiplexerThread();
    }

    @Override
    public void notifyClose() {
        // cleanup clears the field, so a second close does nothing.
        if (isRegistered()) {
            cleanup();
        }
    }

    /**
     * Invoked to cleanup the client when it is closed.
     */
    protected void cleanup() {
        // Must run before the field is cleared, because the field is the only reference to the
        // multiplexer.
        multiplexer.unregister(this);
        multiplexer = null;
    }
}
