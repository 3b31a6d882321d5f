package com.dortaria.diffusion.clients.properties.listeners;

import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The key used to distinguish one Session event listener from another.
 */
@Immutable
final class SessionEventListenerKey {

    /**
     * A listener is identified by its session and its conversation together. Two registrations
     * from one session are distinct when their conversation ids differ.
     */
    private final InternalSessionId theSessionId;
    private final ConversationId theConversationId;

    /**
     * Constructor.
     *
     * @param sessionId the session identifier for the client
     * @param conversationId the conversation identifier for the client
     */
    SessionEventListenerKey(
            InternalSessionId sessionId,
            ConversationId conversationId) {

        this.theSessionId = sessionId;
        this.theConversationId = conversationId;
    }

    /**
     * Returns the listener session id.
     *
     * @return the listener session id
     */
    InternalSessionId getSessionId() {
        return theSessionId;
    }

    /**
     * Returns the listener conversation id.
     *
     * @return the listener conversation id
     */
    ConversationId getConversationId() {
        return theConversationId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(theSessionId, theConversationId);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof SessionEventListenerKey)) {
            return false;
        }

        final SessionEventListenerKey other = (SessionEventListenerKey) obj;

        // Both ids must be non-null here because equals dereferences them, whereas hashCode
        // accepts nulls.
        return theSessionId.equals(other.theSessionId) &&
               theConversationId.equals(other.theConversationId);
    }

    @Override
    public String toString() {
        return "Session Id=" + theSessionId +
            ", Conversation Id=" + theConversationId;
    }
}
