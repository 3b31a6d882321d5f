package com.dortaria.diffusion.topics.update;

import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.util.Objects;

import java.util.Arrays;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * Request to update a topic with a delta by an update source.
 *
 */
@Immutable
@ThreadSafe
public final class UpdateSourceDeltaRequest {

    /**
     * Fields follow the order the serialiser writes them: conversation id, topic path, delta id,
     * then delta bytes.
     */
    private final ConversationId theConversationId;
    private final String theTopicPath;
    private final int theDeltaId;
    private final byte[] theDelta;

    /**
     * Constructor.
     *
     * @param conversationId the conversation id.
     * @param topicPath the topic path.
     * @param deltaId the delta id.
     * @param delta the delta to set.
     */
    public UpdateSourceDeltaRequest(
        ConversationId conversationId,
        String topicPath,
        int deltaId,
        byte[] delta) {

        theConversationId = conversationId;
        theTopicPath = topicPath;
        theDeltaId = deltaId;
        theDelta = delta;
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
     * Returns the delta ID.
     *
     * @return the delta ID
     */
    public int getDeltaId() {
        return theDeltaId;
    }

    /**
     * Returns the delta value.
     *
     * @return the delta value.
     */
    public byte[] getDelta() {
        return theDelta;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares.
        return Objects.hash(theConversationId, theTopicPath, theDeltaId, theDelta);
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
        UpdateSourceDeltaRequest other = (UpdateSourceDeltaRequest) obj;
        // The delta is compared by content with Arrays.equals, so two requests built from distinct
        // arrays holding the same bytes are equal.
        return theConversationId.equals(other.theConversationId) &&
            theTopicPath.equals(other.theTopicPath) &&
            theDeltaId == other.theDeltaId &&
            Arrays.equals(theDelta, other.theDelta);
    }

    @Override
    public String toString() {
        // Only the delta's length is shown, not its bytes; a 12 byte delta prints as "12 bytes".
        return String.format("%s[%s, %s, %s, %s bytes]",
            getClass().getSimpleName(), theConversationId, theTopicPath, theDeltaId, theDelta.length);
    }
}
