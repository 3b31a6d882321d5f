package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.journal.Journable;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import java8.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Represents a request sent to the core representing a registration or
 * deregistration request.
 */
@Immutable
public final class SessionPropertiesListenerRegistrationRequest
    implements
    Journable {

    /** Set of requested properties. */
    private final Set<String> theRequestedProperties;
    /** Conversation ID. */
    private final ConversationId theConversationId;

    /**
     * Registration factory method.
     *
     * @param requestedProperties The set of requested properties.
     * @param conversationId The conversation ID.
     * @return The registration request.
     */
    public static SessionPropertiesListenerRegistrationRequest createRegistrationRequest(
        Set<String> requestedProperties,
        ConversationId conversationId
        ) {
        // Collections.unmodifiableSet throws on null, so registration needs a non-null set. Null
        // is reserved to mark deregistration.
        return new SessionPropertiesListenerRegistrationRequest(
            Collections.unmodifiableSet(requestedProperties),
            conversationId);
    }

    /**
     * De-registration factory method.
     *
     * @param conversationId The conversation ID.
     * @return The de-registration request.
     */
    public static SessionPropertiesListenerRegistrationRequest createDeregistrationRequest(
        ConversationId conversationId
        ) {
        // A null properties set is the only thing that marks deregistration. toString and the
        // journal context branch on it.
        return new SessionPropertiesListenerRegistrationRequest(
            null,
            conversationId);
    }

    /**
     * The Constructor.
     *
     * @param requestedProperties The set of requested properties. Null if
     *        deregistered.
     * @param conversationId The conversation ID.
     */
    private SessionPropertiesListenerRegistrationRequest(
        Set<String> requestedProperties,
        ConversationId conversationId) {

        this.theRequestedProperties = requestedProperties;
        this.theConversationId = conversationId;
    }

    /**
     * @return requested properties.
     */
    public Set<String> getRequestedProperties() {
        return theRequestedProperties;
    }

    /**
     * @return the conversation ID.
     */
    public ConversationId getConversationId() {
        return theConversationId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(theRequestedProperties, theConversationId);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SessionPropertiesListenerRegistrationRequest)) {
            return false;
        }
        final SessionPropertiesListenerRegistrationRequest other =
            (SessionPropertiesListenerRegistrationRequest) obj;
        // The conversation ID must be non-null. Two deregistrations for the same conversation
        // compare equal because both sets are null.
        return theConversationId.equals(other.theConversationId) &&
            Objects.equals(theRequestedProperties, other.theRequestedProperties);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(200);
        sb.append(getClass().getSimpleName())
            .append(':')
            .append(theConversationId)
            .append(' ');
        // A null set means deregistration, so no properties are printed.
        if (theRequestedProperties == null) {
            sb.append("Deregister");
        }
        else {
            sb.append("Register [Requested properties=")
                .append(theRequestedProperties);
            sb.append(']');
        }
        return sb.toString();
    }

    @Override
    public Map<String, Object> getJournableContext() {
        Map<String, Object> context = new LinkedHashMap<>(2);
        // Only the raw conversation ID is journaled. A deregistration therefore produces a
        // one-entry context.
        context.put("conversation", theConversationId.getId());
        if (theRequestedProperties != null) {
            context.put("properties", theRequestedProperties);
        }
        return context;
    }

}
