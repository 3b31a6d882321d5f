package com.dortaria.diffusion.topics.update;

import com.dortaria.diffusion.client.content.update.Update;
import com.dortaria.diffusion.conversation.ConversationId;

import net.jcip.annotations.Immutable;

/**
 * A request from an update source to update a topic.
 */
@Immutable
public final class UpdateSourceUpdateRequest {

    private final ConversationId theConversationId;
    private final String theTopicPath;
    private final Update theUpdate;

    /**
     * Constructor.
     *
     * @param conversationId the conversation of the update source
     * @param topicPath the path of the topic
     * @param update the update
     */
    public UpdateSourceUpdateRequest(ConversationId conversationId, String topicPath, Update update) {
        theConversationId = conversationId;
        theTopicPath = topicPath;
        theUpdate = update;
    }

    /**
     * @return the conversation of the update source
     */
    public ConversationId getConversationId() {
        return theConversationId;
    }

    /**
     * @return the path of the topic
     */
    public String getTopicPath() {
        return theTopicPath;
    }

    /**
     * @return the update
     */
    public Update getUpdate() {
        return theUpdate;
    }

    @Override
    public int hashCode() {
        int result = 1;
        result = 31 * result + theConversationId.hashCode();
        result = 31 * result + theTopicPath.hashCode();
        result = 31 * result + theUpdate.hashCode();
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
        final UpdateSourceUpdateRequest other = (UpdateSourceUpdateRequest) obj;
        return theConversationId.equals(other.theConversationId)
            && theTopicPath.equals(other.theTopicPath)
            && theUpdate.equals(other.theUpdate);
    }

    @Override
    public String toString() {
        return "UpdateSourceUpdateRequest[" + theConversationId + ", " + theTopicPath + ", " + theUpdate + ']';
    }
}
