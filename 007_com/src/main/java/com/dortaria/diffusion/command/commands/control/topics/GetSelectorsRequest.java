/*
 * Immutable request carrying a single session id, with equality and hashing based only on that id.
 * Unlike the unsubscribe requests alongside it, it does not implement Journable, so it provides no
 * journal context.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.session.impl.InternalSessionId;

import java8.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A Request message for getting active selectors for a Session.
 *
 */
@Immutable
public final class GetSelectorsRequest {

    private final InternalSessionId theSessionId;

    /**
     * Constructor.
     *
     * @param sessionId the session.
     */
    public GetSelectorsRequest(InternalSessionId sessionId) {
        this.theSessionId = sessionId;
    }

    public InternalSessionId getSessionId() {
        return theSessionId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(theSessionId);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GetSelectorsRequest)) {
            return false;
        }
        final GetSelectorsRequest other = (GetSelectorsRequest) obj;

        // Objects.equals lets two requests with null session ids compare equal, which matches
        // Objects.hash above.
        return Objects.equals(theSessionId, other.theSessionId);
    }

    @Override
    public String toString() {
        return "GetSelectorsRequest [SessionId=" + theSessionId + "]";
    }

}
