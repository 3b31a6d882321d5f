/*
 * Holds a topic's ID, path and details as an immutable value whose equality, hash and text form
 * are all built from those three fields, so two instances with equal fields compare equal and hash
 * alike.
 */
package com.dortaria.diffusion.topics.info;

import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.topics.TopicId;

import net.jcip.annotations.Immutable;

/**
 * Default implementation of {@link TopicInfo}.
 *
 */
@Immutable
public final class TopicInfoImpl implements TopicInfo {

    private final TopicId theTopicId;
    private final String theTopicPath;
    private final TopicDetails theTopicDetails;

    /**
     * Creates an instance.
     *
     * @param aTheTopicId the ID of the topic.
     * @param aTheTopicPath the path of the topic.
     * @param aTheTopicDetails the details of the topic.
     */
    public TopicInfoImpl(
        TopicId aTheTopicId,
        String aTheTopicPath,
        TopicDetails aTheTopicDetails) {
        theTopicId = aTheTopicId;
        theTopicPath = aTheTopicPath;
        theTopicDetails = aTheTopicDetails;
    }

    @Override
    public TopicId getId() {
        return theTopicId;
    }

    @Override
    public String getPath() {
        return theTopicPath;
    }

    @Override
    public TopicDetails getDetails() {
        return theTopicDetails;
    }

    @Override
    public int hashCode() {
        // Folds the field hashes in the order ID, path, details using seed 13 and multiplier 9;
        // for field hashes 1, 2 and 3 the result is ((13*9+1)*9+2)*9+3 = 9579.
        int hash = 13;
        hash = (hash * 9) + theTopicId.hashCode();
        hash = (hash * 9) + theTopicPath.hashCode();
        hash = (hash * 9) + theTopicDetails.hashCode();
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        // Requires an exact class match, so another TopicInfo implementation holding the same
        // three values is never equal to this one, keeping equals symmetric.
        if (getClass().equals(obj.getClass())) {
            final TopicInfoImpl other = (TopicInfoImpl) obj;
            return theTopicId.equals(other.theTopicId) &&
                theTopicPath.equals(other.theTopicPath) &&
                theTopicDetails.equals(other.theTopicDetails);
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return String.format(
            "ID: %s, Path: %s, Details: %s", theTopicId, theTopicPath, theTopicDetails);
    }
}
