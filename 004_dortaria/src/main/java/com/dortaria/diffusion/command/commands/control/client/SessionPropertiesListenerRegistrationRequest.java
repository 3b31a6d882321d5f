package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.util.Objects;

import java.util.Collections;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Represents a request to register or deregister a session properties
 * listener.
 */
@Immutable
public final class SessionPropertiesListenerRegistrationRequest {

    /**
     * A set of strings delineating the properties that are to be requested.
     * This field is <code>null</code> for deregistration.
     */
    private final Set<String> theRequestedProperties;

    /**
     * The conversation ID that should be used by the server for messages
     * generated on this server.
     */
    private final ConversationId theConversationId;

    /**
     * Factory method for a registration request.
     *
     * @param requestedProperties
     *            A set of strings delineating the properties that are to be
     *            requested.
     * @param conversationId
     *            The conversation ID that should be used by the server for
     *            messages generated on this server.
     * @return A registration request.
     */
    public static SessionPropertiesListenerRegistrationRequest
    createRegistrationRequest(
            Set<String> requestedProperties,
            ConversationId conversationId) {

        // A null set throws NullPointerException here, so a registration always has a non-null
        // set. The set is wrapped rather than copied, so later changes by the caller show through.
        return new SessionPropertiesListenerRegistrationRequest(
                Collections.unmodifiableSet(requestedProperties),
                conversationId);
    }

    /**
     * Factory method for a deregistration request.
     *
     * @param conversationId
     *            The conversation ID that should be used by the server for
     *            messages generated on this server.
     * @return A deregistration request.
     */
    public static SessionPropertiesListenerRegistrationRequest
    createDeregistrationRequest(
            ConversationId conversationId) {

        // Null properties are what mark a deregistration; toString and the serialiser both branch
        // on it.
        return new SessionPropertiesListenerRegistrationRequest(null,
                conversationId);
    }

    /**
     * Creates a SessionPropertiesListenerRegistrationRequest.
     *
     * @param requestedProperties
     *            A set of strings delineating the properties that are to be
     *            requested.
     * @param conversationId
     *            The conversation ID that should be used by the server for
     *            messages generated on this server.
     */
    private SessionPropertiesListenerRegistrationRequest(
            Set<String> requestedProperties,
            ConversationId conversationId) {

        theRequestedProperties = requestedProperties;
        theConversationId = conversationId;
    }

    /**
     * @return A set of strings delineating the properties that are to be
     *         requested.
     */
    public Set<String> getRequestedProperties() {
        // Read-only for a registration and null for a deregistration.
        return theRequestedProperties;
    }

    /**
     * @return The conversation ID that should be used by the server for
     *         messages generated on this server.
     */
    public ConversationId getConversationID() {
        return theConversationId;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The conversation id must be non-null, or this and equals throw NullPointerException.
        // Null properties hash as 0.
        result = prime * result + theConversationId.hashCode();
        result = prime * result
                + (theRequestedProperties == null ? 0 : theRequestedProperties
                        .hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SessionPropertiesListenerRegistrationRequest other =
                (SessionPropertiesListenerRegistrationRequest) obj;

        // Properties are compared null-safely, so two deregistrations with equal conversation ids
        // are equal.
        return theConversationId.equals(other.theConversationId)
                && Objects.equals(theRequestedProperties,
                        other.theRequestedProperties);
    }

    @Override
    public String toString() {

        // 200 is only the starting capacity; the builder grows if the property list is longer.
        final StringBuilder sb = new StringBuilder(200);
        sb.append(getClass().getSimpleName())
                .append(':')
                .append(theConversationId)
                .append(' ');

        if (theRequestedProperties == null) {
            sb.append("Deregister");
        }
        else {
            sb.append("Register ").append(theRequestedProperties);
        }

        return sb.toString();
    }
}
