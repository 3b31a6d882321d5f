/*
 * Immutable value pairing a topic path with the update to apply to it. Equality and hash code
 * combine both fields, so two requests for the same path and an equal update compare equal and can
 * serve as map or set keys.
 */
package com.dortaria.diffusion.topics.update;

import com.dortaria.diffusion.client.content.update.Update;

import net.jcip.annotations.Immutable;

/**
 * A request to update a topic.
 */
@Immutable
public final class UpdateTopicRequest {

    private final String theTopicPath;
    private final Update theUpdate;

    /**
     * Constructor.
     *
     * @param topicPath the path of the topic
     * @param update the update
     */
    public UpdateTopicRequest(String topicPath, Update update) {
        // Both arguments must be non-null, since hashCode and equals dereference them without
        // checks.
        theTopicPath = topicPath;
        theUpdate = update;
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
        // With path hash p and update hash u the result is 31 * (31 * 1 + p) + u, which is 961 +
        // 31p + u.
        result = 31 * result + theTopicPath.hashCode();
        result = 31 * result + theUpdate.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The exact class check also rejects null.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final UpdateTopicRequest other = (UpdateTopicRequest) obj;
        return theTopicPath.equals(other.theTopicPath)
            && theUpdate.equals(other.theUpdate);
    }

    @Override
    public String toString() {
        return "UpdateTopicRequest[" + theTopicPath + ", " + theUpdate + ']';
    }
}
