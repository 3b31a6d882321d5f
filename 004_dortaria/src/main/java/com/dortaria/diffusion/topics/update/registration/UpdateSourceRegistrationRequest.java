package com.dortaria.diffusion.topics.update.registration;

import com.dortaria.diffusion.conversation.ConversationId;

import net.jcip.annotations.Immutable;

/**
 * A request to register an update source for a branch of the topic tree.
 */
@Immutable
public final class UpdateSourceRegistrationRequest {

    private final ConversationId theConversationId;
    private final String theTopicPath;

    /**
     * Constructor.
     *
     * @param conversationId the conversation of the update source
     * @param topicPath the path of the branch
     */
    public UpdateSourceRegistrationRequest(ConversationId conversationId, String topicPath) {
        theConversationId = conversationId;
        theTopicPath = topicPath;
    }

    /**
     * @return the conversation of the update source
     */
    public ConversationId getConversationId() {
        return theConversationId;
    }

    /**
     * @return the path of the branch
     */
    public String getTopicPath() {
        return theTopicPath;
    }

    @Override
    public int hashCode() {
        int result = 1;
        result = 31 * result + theConversationId.hashCode();
        result = 31 * result + theTopicPath.hashCode();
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
        final UpdateSourceRegistrationRequest other = (UpdateSourceRegistrationRequest) obj;
        return theConversationId.equals(other.theConversationId)
            && theTopicPath.equals(other.theTopicPath);
    }

    @Override
    public String toString() {
        return "UpdateSourceRegistrationRequest[" + theConversationId + ", " + theTopicPath + ']';
    }
}
