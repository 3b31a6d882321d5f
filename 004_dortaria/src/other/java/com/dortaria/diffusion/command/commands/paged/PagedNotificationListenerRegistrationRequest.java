/*
 * Value object pairing a register or deregister type with a conversation id. It can only be
 * created through the two static factories because the constructor is private. Both fields are
 * final and set once, and equality, hash code and string form all derive from just these two
 * fields.
 */
package com.dortaria.diffusion.command.commands.paged;

import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * An immutable object representing topic notification registration.
 *
 */
@Immutable
public final class PagedNotificationListenerRegistrationRequest {

    /** Register request. */
    public static PagedNotificationListenerRegistrationRequest createRegister(ConversationId conversationId) {
        return new PagedNotificationListenerRegistrationRequest(Type.REGISTER, conversationId);
    }

    /** Deregister request. */
    public static PagedNotificationListenerRegistrationRequest createDeregister(ConversationId conversationId) {
        return new PagedNotificationListenerRegistrationRequest(Type.DEREGISTER, conversationId);
    }

    /** Enum type. */
    static public enum Type {
        /** Register. */
        REGISTER,
        /** Deregister. */
        DEREGISTER
    }

    /** The type. */
    private final Type theType;

    /** The self conversation id. */
    private final ConversationId theConversationId;

    /** Private constructor. */
    private PagedNotificationListenerRegistrationRequest(Type type, ConversationId conversationId) {
        theType = type;
        theConversationId = conversationId;
    }

    /** Gets the type.
     * @return the type.
     */
    public Type getType() {
        return theType;
    }

    /** Gets the conversation id.
     * @return the conversation id.
     */
    public ConversationId getConversationId() {
        return theConversationId;
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, so requests that are equal also
        // produce the same hash.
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
        // Comparing runtime classes guards the cast below; as the class is final, only instances
        // of this class pass.
        if (getClass() != obj.getClass()) {
            return false;
        }
        PagedNotificationListenerRegistrationRequest other = (PagedNotificationListenerRegistrationRequest) obj;
        // The conversation id is compared with its own equals and the type by identity, which is
        // enough because each enum constant is a single instance.
        return theConversationId.equals(other.theConversationId) && theType == other.theType;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(200);
        // Produces the simple class name, a colon, the type, a space and the conversation id, for
        // example PagedNotificationListenerRegistrationRequest:REGISTER followed by the id's own
        // string form.
        sb.append(getClass().getSimpleName()).append(':').append(theType).append(' ').append(theConversationId);
        return sb.toString();
    }
}
