package com.dortaria.diffusion.command.commands;

import com.dortaria.diffusion.topics.details.TopicDetails;

import net.jcip.annotations.Immutable;

/**
 * Request to get details about a topic or topic path.
 *
 * Corresponds to the {@code get-topic-details-request} spec.
 */
@Immutable
public final class GetTopicDetailsRequest {

    /**
     * Neither field may be null, because hashCode and equals dereference both.
     */
    private final String theTopicPath;
    private final TopicDetails.Level theLevel;

    /**
     * Constructor.
     *
     * @param topicPath the topic path
     * @param level the requested level of detail
     */
    public GetTopicDetailsRequest(String topicPath, TopicDetails.Level level) {
        this.theTopicPath = topicPath;
        this.theLevel = level;
    }

    /**
     * Obtains a topic path.
     *
     * @return topic path
     */
    public String getTopicPath() {
        return theTopicPath;
    }

    /**
     * Obtains the requested level of detail.
     *
     * @return level of detail
     */
    public TopicDetails.Level getLevel() {
        return theLevel;
    }

    @Override
    public int hashCode() {
        // Uses the usual 17/31 mix, for example (17 * 31 + pathHash) * 31 + levelHash, with int
        // overflow wrapping silently.
        int result = 17;

        result = result * 31 + theTopicPath.hashCode();
        result = result * 31 + theLevel.hashCode();

        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        final GetTopicDetailsRequest other = (GetTopicDetailsRequest) o;

        return theTopicPath.equals(other.theTopicPath)
            && theLevel.equals(other.theLevel);
    }

    @Override
    public String toString() {
        // Names only the class. The path and level are left out.
        return getClass().getSimpleName();
    }
}
