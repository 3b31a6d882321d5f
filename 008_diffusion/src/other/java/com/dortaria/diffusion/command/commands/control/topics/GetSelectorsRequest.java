/*
 * Wraps a single InternalSessionId as the payload of a request for a session's selectors, and its
 * equality, hash and string form depend only on that id. Because it uses Objects.hash and
 * Objects.equals, a null id is accepted, and two requests with null ids are equal.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Request payload for subscriptions get all selectors request command.
 *
 */
@Immutable
public final class GetSelectorsRequest {

    private final InternalSessionId theSessionId;

    /**
     * Constructor.
     *
     * @param sessionId
     *            the session ID.
     */
    public GetSelectorsRequest(InternalSessionId sessionId) {
        this.theSessionId = sessionId;
    }

    /**
     * Get the session ID.
     *
     * @return the {@link InternalSessionId}
     */
    public InternalSessionId getSessionId() {
        return theSessionId;
    }

    @Override
    public int hashCode() {
        // Objects.hash wraps the id in an array, so the result is 31 plus the id's hash, or 31 for
        // a null id, and not the id's hash itself.
        return Objects.hash(theSessionId);
    }

    @SuppressWarnings("PMD.CyclomaticComplexity")
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // instanceof is false for null, so no separate null check is needed.
        if (!(obj instanceof GetSelectorsRequest)) {
            return false;
        }
        GetSelectorsRequest other = (GetSelectorsRequest) obj;
        return Objects.equals(this.theSessionId, other.theSessionId);
    }

    @Override
    public String toString() {
        return "GetSelectorsRequest [SessionId=" + theSessionId + "]";
    }
}
