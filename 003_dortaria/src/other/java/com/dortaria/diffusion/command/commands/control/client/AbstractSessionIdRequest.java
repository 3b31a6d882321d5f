package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.session.SessionId;

import net.jcip.annotations.Immutable;

/**
 * Base class for session ID based requests.
 */
@Immutable
abstract class AbstractSessionIdRequest {

    private final SessionId sessionId;

    /**
     * Constructor.
     * 
     * @param sessionId the session id of the request
     */
    protected AbstractSessionIdRequest(SessionId sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * @return the sessionId
     */
    public final SessionId getSessionId() {
        return sessionId;
    }

    @Override
    public int hashCode() {
        // Equality and hash use only the session id. A subclass that adds fields must override
        // both methods to keep them consistent.
        return sessionId.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Classes are compared exactly, so two different subclasses carrying the same session id
        // are never equal.
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        AbstractSessionIdRequest other = (AbstractSessionIdRequest) o;
        return sessionId.equals(other.sessionId);
    }

    @Override
    public final String toString() {
        final StringBuilder result = new StringBuilder(50);
        result.append(getClass().getSimpleName()).append(" [");
        // toString is final, so subclasses add text by overriding appendStringDetails. The result
        // has the shape "SimpleName [details]".
        appendStringDetails(result);
        result.append(']');
        return result.toString();
    }

    /**
     * Appends string details to the given builder.
     * 
     * @param result
     *            the result builder
     */
    protected void appendStringDetails(StringBuilder result) {
        result.append(sessionId);
    }
}
