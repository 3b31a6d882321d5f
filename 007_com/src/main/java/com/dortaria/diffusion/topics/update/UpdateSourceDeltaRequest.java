package com.dortaria.diffusion.topics.update;

import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.io.bytes.IBytes;

import java8.util.Objects;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * Request to apply a delta to a topic through an update source.
 *
 */
@Immutable
@ThreadSafe
public final class UpdateSourceDeltaRequest {
    /**
     * All three fields must be non-null. equals calls methods on each, although hashCode through
     * Objects.hash would tolerate null.
     */
    private final ConversationId theConversationId;
    private final String theTopicPath;
    private final IBytes theDelta;

    /**
     * Constructor.
     *
     * @param conversationId the conversation id associated with the topic update source.
     * @param topicPath the topic path.
     * @param delta the delta.
     */
    public UpdateSourceDeltaRequest(ConversationId conversationId, String topicPath, IBytes delta) {
        theConversationId = conversationId;
        theTopicPath = topicPath;
        // The delta is stored by reference and no copy is made here.
        theDelta = delta;
    }

    /**
     * @return the conversation id.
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
     * @return the delta to be applied
     */
    public IBytes getDelta() {
        return theDelta;
    }

    @Override
    public int hashCode() {
        // This hashes the same three fields that equals compares, so equal requests hash alike.
        return Objects.hash(theConversationId, theTopicPath, theDelta);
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
        UpdateSourceDeltaRequest other = (UpdateSourceDeltaRequest) obj;
        return theConversationId.equals(other.theConversationId)
            && theTopicPath.equals(other.theTopicPath)
            && theDelta.equals(other.theDelta);
    }

    @Override
    public String toString() {
        // The delta is formatted with its own toString and is not truncated here.
        return getClass().getSimpleName()
            + '['
            + theConversationId
            + ", "
            + theTopicPath
            + ", "
            + theDelta
            + ']';
    }
}
