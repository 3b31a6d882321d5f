package com.dortaria.diffusion.topics.update;

import com.dortaria.diffusion.util.Objects;

import java.util.Arrays;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * Request to update a topic with a delta.
 *
 */
@Immutable
@ThreadSafe
public final class UpdateTopicDeltaRequest {

    /**
     * Fields follow the order the serialiser writes them: topic path, delta id, then delta bytes.
     */
    private final String theTopicPath;
    private final int theDeltaId;
    private final byte[] theDelta;

    /**
     * Constructor.
     *
     * @param topicPath the topic path.
     * @param deltaId the delta id.
     * @param delta the delta to set.
     */
    public UpdateTopicDeltaRequest(
        String topicPath,
        int deltaId,
        byte[] delta) {

        theTopicPath = topicPath;
        theDeltaId = deltaId;
        theDelta = delta;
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
        // Hashes the same three fields that equals compares.
        return Objects.hash(theTopicPath, theDeltaId, theDelta);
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
        UpdateTopicDeltaRequest other = (UpdateTopicDeltaRequest) obj;
        // The delta is compared by content with Arrays.equals, not by array identity.
        return theTopicPath.equals(other.theTopicPath) &&
            theDeltaId == other.theDeltaId &&
            Arrays.equals(theDelta, other.theDelta);
    }

    @Override
    public String toString() {
        // Only the delta's length is shown; a 5 byte delta prints as "5 bytes".
        return String.format("%s[%s, %s, %s bytes]",
            getClass().getSimpleName(), theTopicPath, theDeltaId, theDelta.length);
    }
}
