package com.dortaria.diffusion.topics.update;

import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.util.Objects;

import java.util.Arrays;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * Request to set a topic value by an update source.
 *
 */
@Immutable
@ThreadSafe
public final class UpdateSourceSetRequest {

    /**
     * Fields follow the order the serialiser writes them: conversation id, topic path, then value
     * bytes.
     */
    private final ConversationId theConversationId;
    private final String theTopicPath;
    private final byte[] theValue;

    /**
     * Constructor.
     *
     * @param conversationId the conversation id.
     * @param topicPath the topic path.
     * @param value the value to set.
     */
    public UpdateSourceSetRequest(
        ConversationId conversationId,
        String topicPath,
        byte[] value) {

        theConversationId = conversationId;
        theTopicPath = topicPath;
        theValue = value;
    }

    /**
     * Returns the conversation id.
     *
     * @return the conversation id.
     */
    public ConversationId getConversationId() {
        return theConversationId;
    }

    /**
     * Returns the topic path.
     *
     * @return the topic path
     */
    public String getTopicPath() {
        return theTopicPath;
    }

    /**
     * Returns the value.
     *
     * @return the value.
     */
    public byte[] getValue() {
        return theValue;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares.
        return Objects.hash(theConversationId, theTopicPath, theValue);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // The class is final, so matching the exact class accepts the same objects as an
        // instanceof test.
        if (getClass() != obj.getClass()) {
            return false;
        }
        UpdateSourceSetRequest other = (UpdateSourceSetRequest) obj;
        // The value is compared by content with Arrays.equals, so distinct arrays holding the same
        // bytes give equal requests.
        return theConversationId.equals(other.theConversationId) &&
            theTopicPath.equals(other.theTopicPath) &&
            Arrays.equals(theValue, other.theValue);
    }

    @Override
    public String toString() {
        // Only the value's length is shown; an empty value prints as "0 bytes".
        return String.format("%s[%s, %s, %s bytes]",
            getClass().getSimpleName(), theConversationId, theTopicPath, theValue.length);
    }
}
