/*
 * Immutable request naming, by its conversation id, the update source to deregister. Equality and
 * hash code depend on that id alone.
 */
package com.dortaria.diffusion.topics.update.registration;

import com.dortaria.diffusion.conversation.ConversationId;

import net.jcip.annotations.Immutable;

/**
 * A request to deregister an update source.
 */
@Immutable
public final class UpdateSourceDeregistrationRequest {

    private final ConversationId theConversationId;

    /**
     * Constructor.
     *
     * @param conversationId the conversation of the update source
     */
    public UpdateSourceDeregistrationRequest(ConversationId conversationId) {
        // The id must be non-null, since hashCode and equals dereference it without a check.
        theConversationId = conversationId;
    }

    /**
     * @return the conversation of the update source
     */
    public ConversationId getConversationId() {
        return theConversationId;
    }

    @Override
    public int hashCode() {
        // With one field the result is 31 * 1 + h, where h is the id's hash; for example h = 5
        // gives 36.
        int result = 1;
        result = 31 * result + theConversationId.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // A null argument or any other class is not equal.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final UpdateSourceDeregistrationRequest other = (UpdateSourceDeregistrationRequest) obj;
        return theConversationId.equals(other.theConversationId);
    }

    @Override
    public String toString() {
        return "UpdateSourceDeregistrationRequest[" + theConversationId + ']';
    }
}
