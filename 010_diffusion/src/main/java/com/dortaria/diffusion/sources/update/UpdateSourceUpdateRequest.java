/*
 * Holds the three parts of a request to update a topic: the conversation id it belongs to, the
 * topic path and the update to apply. The constructor sets them once, the getters return them, and
 * equals and hashCode both use all three fields, so equal requests also hash alike.
 */
package com.dortaria.diffusion.sources.update;

import com.dortaria.diffusion.client.content.update.Update;
import com.dortaria.diffusion.conversation.ConversationId;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * A request to update a topic's state.
 */
@Immutable
@ThreadSafe
public final class UpdateSourceUpdateRequest {

    private final ConversationId theConversationId;
    private final String theTopicPath;
    private final Update theUpdate;

    /**
     * Constructor. Requires the conversation id, topicpath and update to apply.
     */
    public UpdateSourceUpdateRequest(ConversationId conversationId,
        String topicPath, Update update) {
        // No null checks are made here, yet hashCode and equals call methods on every field. All
        // three arguments must therefore be non-null for those methods to work.
        theConversationId = conversationId;
        theTopicPath = topicPath;
        theUpdate = update;
    }

    /**
     * Get the update request's conversation id.
     */
    public ConversationId getConversationId() {
        return theConversationId;
    }

    /**
     * Get the update request's topic path.
     */
    public String getTopicPath() {
        return theTopicPath;
    }

    /**
     * Get the update request's update.
     */
    public Update getUpdate() {
        return theUpdate;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // This uses the usual 31-multiplier combination over the same three fields that equals
        // compares, in a fixed order. A field added to one method must be added to the other.
        result = prime * result + theConversationId.hashCode();
        result = prime * result + theTopicPath.hashCode();
        result = prime * result + theUpdate.hashCode();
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
        // The class is final, so this check only rejects objects of some other type.
        if (getClass() != obj.getClass()) {
            return false;
        }
        UpdateSourceUpdateRequest other = (UpdateSourceUpdateRequest) obj;
        return
            theConversationId.equals(other.theConversationId)
            && theTopicPath.equals(other.theTopicPath)
            && theUpdate.equals(other.theUpdate);
    }

}
