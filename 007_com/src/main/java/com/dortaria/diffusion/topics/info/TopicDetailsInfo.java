package com.dortaria.diffusion.topics.info;

import com.dortaria.diffusion.topics.details.InternalTopicDetails;

import net.jcip.annotations.Immutable;

/**
 * Container for details about a topic: its identifier, path and details.
 */
@Immutable
public final class TopicDetailsInfo {

    private final int theTopicId;
    /**
     * Path and details must be non-null. hashCode and equals call methods on both and would throw
     * NullPointerException otherwise.
     */
    private final String theTopicPath;
    private final InternalTopicDetails theTopicDetails;

    /**
     * Constructor.
     *
     * @param topicId the topic identifier.
     * @param topicPath the topic path.
     * @param topicDetails the topic details.
     */
    public TopicDetailsInfo(
        int topicId,
        String topicPath,
        InternalTopicDetails topicDetails) {

        theTopicId = topicId;
        theTopicPath = topicPath;
        theTopicDetails = topicDetails;
    }

    /**
     * @return the topic identifier.
     */
    public int getTopicId() {
        return theTopicId;
    }

    /**
     * @return the topic path.
     */
    public String getPath() {
        return theTopicPath;
    }

    /**
     * @return the details about the topic.
     */
    public InternalTopicDetails getDetails() {
        return theTopicDetails;
    }

    @Override
    public int hashCode() {
        int hash = 13;

        // Overflow in this int arithmetic wraps silently, which is harmless for a hash. Equal
        // objects still produce equal hashes because the same three fields feed equals.
        hash = (hash * 9) + theTopicId;
        hash = (hash * 9) + theTopicPath.hashCode();
        hash = (hash * 9) + theTopicDetails.hashCode();

        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        // The class is final, so this exact class test accepts only TopicDetailsInfo instances.
        // The null check above keeps getClass on obj from throwing.
        if (getClass().equals(obj.getClass())) {
            final TopicDetailsInfo other = (TopicDetailsInfo) obj;

            return (theTopicId == other.theTopicId)
                && (theTopicPath.equals(other.theTopicPath))
                && (theTopicDetails.equals(other.theTopicDetails));
        }

        return false;
    }

    @Override
    public String toString() {
        return String.format(
            "ID: %s, Path: %s, Details: %s",
            theTopicId,
            theTopicPath,
            theTopicDetails);
    }
}
