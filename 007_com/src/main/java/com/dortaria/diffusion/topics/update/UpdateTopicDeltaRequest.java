package com.dortaria.diffusion.topics.update;

import com.dortaria.diffusion.io.bytes.IBytes;

import java8.util.Objects;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * Structure which represents a request to update a topic with a delta. This
 * gives access to the path of the topic and the value to be used by the
 * delta.
 *
 */

@Immutable
@ThreadSafe
public final class UpdateTopicDeltaRequest {
    /**
     * equals dereferences both fields directly, so a request is expected to hold a non-null path
     * and delta. hashCode uses the same two fields.
     */
    private final String theTopicPath;
    private final IBytes theDelta;

    /**
     * Constructs a request to update a topic using a delta.
     *
     * @param topicPath the topic path
     * @param delta the delta value to use
     */
    public UpdateTopicDeltaRequest(String topicPath, IBytes delta) {
        theTopicPath = topicPath;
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
     * Returns the delta value.
     *
     * @return the delta value
     */
    public IBytes getDelta() {
        return theDelta;
    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals compares, so equal requests get equal hashes.
        return Objects.hash(theTopicPath, theDelta);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires an exact class match. Because the class is final, this behaves like instanceof
        // once null has been excluded.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final UpdateTopicDeltaRequest other = (UpdateTopicDeltaRequest) obj;
        // Delta equality depends on how IBytes defines equals.
        return theTopicPath.equals(other.theTopicPath)
            && theDelta.equals(other.theDelta);
    }

    @Override
    public String toString() {
        // Produces text like "UpdateTopicDeltaRequest[a/b, x]", where x is the delta's own
        // toString.
        return new StringBuilder()
            .append(getClass().getSimpleName())
            .append('[')
            .append(theTopicPath)
            .append(", ")
            .append(theDelta)
            .append(']')
            .toString();
    }
}
