package com.dortaria.diffusion.command.commands.paged;

import com.dortaria.diffusion.conversation.ConversationId;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Indicates that the given conversation is to be registered or deregistered
 * as a paged notification listener.
 */

@Immutable
public final class PagedNotificationListenerRegistrationRequest {

    /**
     * The type of request.
     */
    public static enum Type {

        /** Register a listener. */
        REGISTER,

        /** Deregister a listener. */
        DEREGISTER;
    }

    /**
     * Whether this request registers or deregisters the conversation.
     */
    private final Type theType;

    /**
     * ID of the conversation to be (de) registered as a paged notifications
     * listener.
     */
    private final ConversationId theConversationId;

    /**
     * Factory method.
     *
     * @param conversationId conversation that is to be registered.
     *
     * @return a new PagedNotificationListenerRegistrationRequest instance with
     *         registration type REGISTER.
     */
    public static PagedNotificationListenerRegistrationRequest createRegister(
                ConversationId conversationId) {
        // The conversation ID is not checked here. equals dereferences it, so it must be non-null
        // for equals to return rather than throw.
        return new PagedNotificationListenerRegistrationRequest(
            Type.REGISTER,
            conversationId);
    }

    /**
     * Factory method.
     *
     * @param conversationId conversation that is to be de-registered.
     *
     * @return a new PagedNotificationListenerRegistrationRequest instance with
     *         registration type DEREGISTER.
     */
    public static PagedNotificationListenerRegistrationRequest createDeregister(
                ConversationId conversationId) {
        return new PagedNotificationListenerRegistrationRequest(
            Type.DEREGISTER,
            conversationId);
    }

    /**
     * Constructor.
     *
     * @param type either registration or deregistration.
     *
     * @param conversationId conversation that is being (de) registered.
     */
    private PagedNotificationListenerRegistrationRequest(
        Type type,
        ConversationId conversationId) {
        this.theType = type;
        this.theConversationId = conversationId;
    }

    /**
     * Get the type of the registration request.
     *
     * @return the type of the request.
     */
    public Type getType() {
        return theType;
    }

    /**
     * Get the ID of the conversation to be (de)registered.
     *
     * @return the conversation part of this object.
     */
    public ConversationId getConversationId() {
        return theConversationId;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares.
        return Objects.hash(theType, theConversationId);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires the exact same class. The class is final, so this matches instanceof apart from
        // null.
        if (getClass() != obj.getClass()) {
            return false;
        }
        PagedNotificationListenerRegistrationRequest other =
            (PagedNotificationListenerRegistrationRequest) obj;
        // The receiver's conversation ID is dereferenced, so a null ID throws here. The other
        // object's ID may be null and then compares unequal.
        return theConversationId.equals(other.theConversationId)
            && theType == other.theType;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(200);

        // For example, "PagedNotificationListenerRegistrationRequest:REGISTER " followed by the
        // conversation ID's own text.
        sb.append(getClass().getSimpleName())
            .append(':')
            .append(theType)
            .append(' ')
            .append(theConversationId);
        return sb.toString();
    }
}
