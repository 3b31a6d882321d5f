package com.dortaria.diffusion.topics.info;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;

import net.jcip.annotations.Immutable;

/**
 * Provides information about a topic's specification.
 *
 * <p>
 * This class provides information for:
 * <ul>
 * <li>The topic ID.</li>
 * <li>The topic path.</li>
 * <li>The topic specification.</li>
 * </ul>
 *
 */
@Immutable
public final class TopicSpecificationInfo {

    private final int topicId;
    private final String path;
    private final TopicSpecification specification;

    /**
     * Constructor.
     *
     * @param topicId the topic id
     * @param topicPath the topic path
     * @param specification the topic specification.
     */
    public TopicSpecificationInfo(int topicId, String topicPath, TopicSpecification specification) {
        this.topicId = topicId;
        this.path = topicPath;
        this.specification = specification;
    }

    /**
     * Get the topic ID.
     *
     * @return the topic ID.
     */
    public int getTopicId() {
        return topicId;
    }

    /**
     * Get the topic's path.
     *
     * @return the topic's path.
     */
    public String getPath() {
        return path;
    }

    /**
     * Get the topic specification.
     *
     * @return the topic's specification.
     */
    public TopicSpecification getSpecification() {
        return specification;
    }

    @Override
    public int hashCode() {
        // Path and specification are dereferenced here and in equals, so neither may be null.
        int result = topicId;
        result = result * 17 + path.hashCode();
        result = result * 17 + specification.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof TopicSpecificationInfo)) {
            return false;
        }
        final TopicSpecificationInfo other = (TopicSpecificationInfo) o;
        // The cheap int comparison runs first, so the string and specification comparisons only
        // run when the ids are equal.
        return topicId == other.topicId
            && path.equals(other.path)
            && specification.equals(other.specification);
    }

    @Override
    public String toString() {
        // Produces, for example, "TopicSpecificationInfo(3, a/b, <specification>)".
        return String.format("%s(%d, %s, %s)",
            getClass().getSimpleName(),
            topicId,
            path,
            specification);
    }

}
