package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.session.SessionId;

import net.jcip.annotations.Immutable;

/**
 * {@link SessionIdRequest} for setting the conflation state of a client queue.
 */
@Immutable
public final class SetClientQueueConflationRequest extends AbstractSessionIdRequest {

    private final boolean conflate;

    /**
     * Constructor.
     *
     * @param sessionId
     *            the {@link SessionId}.
     * @param conflate
     *            the conflation state.
     */
    public SetClientQueueConflationRequest(SessionId sessionId, boolean conflate) {
        super(sessionId);
        this.conflate = conflate;
    }

    /**
     * Get the conflation state.
     *
     * @return the conflation state.
     */
    public boolean getConflate() {
        return conflate;
    }

    @Override
    public int hashCode() {
        // The flag adds 1 or 0 to the base hash, so requests that differ only in conflate state
        // usually hash differently, in line with equals.
        return ((super.hashCode() * 31) + (conflate ? 1 : 0));
    }

    @Override
    public boolean equals(Object o) {
        // The cast runs only after super.equals returns true, so super.equals must be false for
        // any object that is not this class.
        return super.equals(o) && (conflate == ((SetClientQueueConflationRequest) o).conflate);
    }

    @Override
    protected void appendStringDetails(StringBuilder result) {
        super.appendStringDetails(result);
        result.append(", ").append(conflate);
    }
}
