package com.dortaria.diffusion.topics.update;

import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.Objects;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * A request to update a delta topic.
 */
@Immutable
@ThreadSafe
public final class UpdateSourceDeltaRequest {

    private final ConversationId theConversationId;
    private final String theTopicPath;
    private final IBytes theDelta;

    /**
     * Constructor.
     *
     * @param conversation the conversation ID for this request
     * @param topicPath the path of the topic to update
     * @param delta the delta
     */
    public UpdateSourceDeltaRequest(
        ConversationId conversation, String topicPath, IBytes delta) {
        // Nothing is null-checked here, but equals dereferences all three fields, so they are
        // expected to be non-null.
        super();

        this.theConversationId = conversation;
        this.theTopicPath = topicPath;
        this.theDelta = delta;
    }

    /**
     * @return the conversation ID
     */
    public ConversationId getConversationId() {
        return theConversationId;
    }

    /**
     * @return the topic path
     */
    public String getTopicPath() {
        return theTopicPath;
    }

    /**
     * @return the delta to apply
     */
    public IBytes getDelta() {
        return theDelta;
    }

    @Override
    public int hashCode() {
        // Covers the same three fields as equals, so equal requests always hash alike.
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
        // Requires the exact same class, which for this final class matches an instanceof test.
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
        return getClass().getSimpleName() + '[' +
            theConversationId + ", " + theTopicPath + ", " + theDelta + ']';
    }
}
