package com.dortaria.diffusion.topics.update.registration;

import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.topics.update.UpdateSourceState;

import net.jcip.annotations.Immutable;

/**
 * A request to change the state of an update source.
 */
@Immutable
public final class UpdateSourceStateRequest {

    private final ConversationId theConversationId;
    private final UpdateSourceState theOldState;
    private final UpdateSourceState theNewState;

    /**
     * Constructor.
     *
     * @param conversationId the conversation of the update source
     * @param oldState the state the update source leaves
     * @param newState the state the update source enters
     */
    public UpdateSourceStateRequest(ConversationId conversationId, UpdateSourceState oldState, UpdateSourceState newState) {
        theConversationId = conversationId;
        theOldState = oldState;
        theNewState = newState;
    }

    /**
     * @return the conversation of the update source
     */
    public ConversationId getConversationId() {
        return theConversationId;
    }

    /**
     * @return the state the update source leaves
     */
    public UpdateSourceState getOldState() {
        return theOldState;
    }

    /**
     * @return the state the update source enters
     */
    public UpdateSourceState getNewState() {
        return theNewState;
    }

    @Override
    public int hashCode() {
        int result = 1;
        result = 31 * result + theConversationId.hashCode();
        result = 31 * result + theOldState.hashCode();
        result = 31 * result + theNewState.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final UpdateSourceStateRequest other = (UpdateSourceStateRequest) obj;
        return theConversationId.equals(other.theConversationId)
            && theOldState.equals(other.theOldState)
            && theNewState.equals(other.theNewState);
    }

    @Override
    public String toString() {
        return "UpdateSourceStateRequest[" + theConversationId + ", " + theOldState + ", " + theNewState + ']';
    }
}
