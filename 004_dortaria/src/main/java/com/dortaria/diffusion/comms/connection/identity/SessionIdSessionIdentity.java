/*
 * Wraps an internal session id as a session identity: toSessionId hands back the wrapped id, and
 * equality, hash code and text all delegate to that id.
 */
package com.dortaria.diffusion.comms.connection.identity;

import com.dortaria.diffusion.session.impl.InternalSessionId;

import net.jcip.annotations.Immutable;

/**
 * A {@link SessionIdentity} given by a session id.
 */
@Immutable
public final class SessionIdSessionIdentity implements SessionIdentity {

    private final InternalSessionId sessionId;

    /**
     * Constructor.
     *
     * @param sessionId the session id
     */
    public SessionIdSessionIdentity(InternalSessionId sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public InternalSessionId toSessionId() {
        return sessionId;
    }

    @Override
    public boolean equals(Object other) {
        // Only another SessionIdSessionIdentity can be equal, so a client ID identity with the
        // same text never matches.
        return other instanceof SessionIdSessionIdentity
            && sessionId.equals(((SessionIdSessionIdentity) other).sessionId);
    }

    @Override
    public int hashCode() {
        return sessionId.hashCode();
    }

    @Override
    public String toString() {
        return sessionId.toString();
    }
}
