package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.details.SessionDetails;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.command.commands.control.AbstractContextInjectable;
import com.dortaria.diffusion.conversation.ConversationId;

import net.jcip.annotations.Immutable;

/**
 * Represents a session change event.
 */
@Immutable
public final class SessionDetailsEvent extends AbstractContextInjectable {

    /**
     * OPEN and UPDATE events always carry a null close reason. Only CLOSE sets one.
     */
    public enum Type {
        OPEN,
        UPDATE,
        CLOSE
    }

    private final Type type;
    private final SessionId sessionId;
    private final SessionDetails details;
    private final ClientControl.CloseReason closeReason;

    /**
     * Factory method for creating a session open event.
     * 
     * @param sessionId
     *            The session that has been opened
     * @param details
     *            The details of the session
     * @return A session opened event
     */
    public static SessionDetailsEvent createSessionOpenEvent(SessionId sessionId, SessionDetails details) {
        return new SessionDetailsEvent(Type.OPEN, sessionId, details, null);
    }

    /**
     * Factory method for creating a session update event.
     *
     * @param sessionId
     *            The session that has been updated
     * @param details
     *            The details of the session
     * @return A session update event
     */
    public static SessionDetailsEvent createSessionUpdateEvent(SessionId sessionId, SessionDetails details) {
        return new SessionDetailsEvent(Type.UPDATE, sessionId, details, null);
    }

    /**
     * Factory method for creating a session closed event.
     *
     * @param sessionId
     *            The session that has been closed
     * @param details
     *            The details of the session
     * @param closeReason
     *            The reason the session was closed
     * @return A session closed event
     */
    public static SessionDetailsEvent createSessionCloseEvent(SessionId sessionId, SessionDetails details, ClientControl.CloseReason closeReason) {
        // This calls the five-argument constructor directly with no conversation ID, which gives
        // the same result as the four-argument form.
        return new SessionDetailsEvent(Type.CLOSE, sessionId, details, closeReason, null);
    }
    
    /**
     * Internal constructor
     *
     * @param type
     *            The type of session update
     * @param sessionId
     *            The affected session identifier
     * @param details
     *            The session details
     * @param closeReason
     *            The reason the session was closed
     */
    private SessionDetailsEvent(Type type, SessionId sessionId, SessionDetails details, ClientControl.CloseReason closeReason) {
        // Events built by the factories start without a conversation ID. The package-private
        // constructor lets one be supplied.
        this(type, sessionId, details, closeReason, null);
    }
    
    /**
     * Internal constructor
     *
     * @param type
     *            The type of session update
     * @param sessionId
     *            The affected session identifier
     * @param details
     *            The session details
     * @param closeReason
     *            The reason the session was closed
     * @param conversationId
     *            The conversation id
     */
    SessionDetailsEvent(Type type, SessionId sessionId, SessionDetails details, ClientControl.CloseReason closeReason, ConversationId conversationId) {
        super(conversationId);
        this.type = type;
        this.sessionId = sessionId;
        this.details = details;
        this.closeReason = closeReason;
    }

    public Type getType() {
        return this.type;
    }

    public SessionId getSessionId() {
        return this.sessionId;
    }

    public SessionDetails getSessionDetails() {
        return this.details;
    }

    public ClientControl.CloseReason getCloseReason() {
        return this.closeReason;
    }

    @Override
    public String toString() {
        return String.format("%s-%s(%s, %s, %s, %s)", getClass().getSimpleName(), type, sessionId, details, closeReason, getContextUnchecked());
    }

    /**
     * A null close reason is skipped rather than mixed in, which stays consistent with equals
     * treating two nulls as equal. Type, session ID and details must be non-null.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + this.type.hashCode();
        result = prime * result + this.sessionId.hashCode();
        result = prime * result + this.details.hashCode();
        if (this.closeReason != null) {
            result = prime * result + this.closeReason.hashCode();
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!super.equals(o)) {
            return false;
        }

        // The cast relies on super.equals returning false for objects of another class.
        final SessionDetailsEvent other = (SessionDetailsEvent) o;

        // Close reasons match when both are null or both are equal. The other three fields are
        // compared directly and must be non-null.
        return
            this.type.equals(other.type) &&
            this.sessionId.equals(other.sessionId) &&
            this.details.equals(other.details) &&
            ((this.closeReason == null && other.closeReason == null) ||
             (this.closeReason != null && this.closeReason.equals(other.closeReason)));
    }
}
