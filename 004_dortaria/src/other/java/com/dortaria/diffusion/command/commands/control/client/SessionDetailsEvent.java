package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.details.SessionDetails;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.command.commands.control.AbstractContextInjectable;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import net.jcip.annotations.Immutable;

/**
 * An event describing the opening, update or closing of a client session.
 *
 */
@Immutable
public final class SessionDetailsEvent extends AbstractContextInjectable {

    /**
     * Type of event that has taken place
     */
    public static enum Type {

        /**
         * Client session has been opened.
         */
        OPEN,

        /**
         * Client session details has been changed.
         */
        UPDATE,

        /**
         * Client session has been closed.
         */
        CLOSE
    }

    /**
     * closeReason is set only for CLOSE events and is null for OPEN and UPDATE. hashCode and
     * equals dereference type, sessionId and details, so these must not be null.
     */
    private final Type type;
    private final InternalSessionId sessionId;
    private final SessionDetails details;
    private final ClientControl.CloseReason closeReason;

    /**
     * Factory method to create a instance of this class for session open event.
     *
     * @param sessionId
     * @param details
     * @return the instance of the created object.
     */
    public static SessionDetailsEvent createSessionOpenEvent(InternalSessionId sessionId, SessionDetails details) {
        // Open and update events never carry a close reason.
        return new SessionDetailsEvent(Type.OPEN, sessionId, details, null);
    }

    /**
     * Factory method to create a instance of this class for session update event.
     *
     * @param sessionId
     * @param details
     * @return the instance of the created object.
     */
    public static SessionDetailsEvent createSessionUpdateEvent(InternalSessionId sessionId, SessionDetails details) {
        return new SessionDetailsEvent(Type.UPDATE, sessionId, details, null);
    }

    /**
     * Factory method to create a instance of this class for session close event.
     *
     * @param sessionId
     * @param details
     * @param closeReason
     * @return the instance of the created object.
     */
    public static SessionDetailsEvent createSessionCloseEvent(
        InternalSessionId sessionId,
        SessionDetails details,
        ClientControl.CloseReason closeReason) {

        return new SessionDetailsEvent(Type.CLOSE, sessionId, details, closeReason);
    }


    /**
     * Events built by the factories have no conversation id. The package-level constructor below
     * takes one, and the serialiser uses it when decoding.
     */
    private SessionDetailsEvent(Type type, InternalSessionId sessionId, SessionDetails details, ClientControl.CloseReason closeReason) {
        this(type, sessionId, details, closeReason, null);
    }

    SessionDetailsEvent(Type type, InternalSessionId sessionId, SessionDetails details, ClientControl.CloseReason closeReason, ConversationId cid) {
        super(cid);
        this.type = type;
        this.sessionId = sessionId;
        this.details = details;
        this.closeReason = closeReason;
    }


    /**
     * @return the type
     */
    public Type getType() {
        return type;
    }

    /**
     * @return the session Id
     */
    public InternalSessionId getSessionId() {
        return sessionId;
    }

    /**
     * @return the session details
     */
    public SessionDetails getSessionDetails() {
        return details;
    }

    /**
     * @return the closeReason
     */
    public ClientControl.CloseReason getCloseReason() {
        return closeReason;
    }

    @Override
    public String toString() {
        return String.format("%s-%s(%s, %s, %s, %s)", getClass().getSimpleName(), type, sessionId, details, closeReason, getContextUnchecked());
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + type.hashCode();
        result = 31 * result + sessionId.hashCode();
        result = 31 * result + details.hashCode();
        // A null close reason adds nothing to the hash. This matches equals, which treats two null
        // reasons as equal.
        if (closeReason != null ) {
            result = 31 * result + closeReason.hashCode();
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

        // This cast is reached only after super.equals returned true for o. That must only happen
        // for another SessionDetailsEvent.
        SessionDetailsEvent other = (SessionDetailsEvent) o;
        return
            type.equals(other.type) &&
            sessionId.equals(other.sessionId) &&
            details.equals(other.details) &&
            (
                (closeReason == null && other.closeReason == null) ||
                (closeReason != null && closeReason.equals(other.closeReason))
            );
    }

}
