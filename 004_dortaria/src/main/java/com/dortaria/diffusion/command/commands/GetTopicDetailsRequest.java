package com.dortaria.diffusion.command.commands;

import com.dortaria.diffusion.client.topics.details.TopicDetails;

import net.jcip.annotations.Immutable;

/**
 * Class representing a get topic details request.
 */
@Immutable
public final class GetTopicDetailsRequest {

    private final String theTopicPath;
    private final TopicDetails.Level theLevel;

    /**
     * Get topic details request.
     *
     * @param topicPath The topic path
     * @param level details level
     */
    public GetTopicDetailsRequest(
            String topicPath,
            TopicDetails.Level level) {
        theTopicPath = topicPath;
        theLevel = level;
    }

    /**
     * Returns the topic path.
     *
     * @return The topic path
     */
    public String getTopicPath() {
        return theTopicPath;
    }

    /**
     * Returns the details level.
     *
     * @return details level
     */
    public TopicDetails.Level getLevel() {
        return theLevel;
    }

    /**
     * Both fields are dereferenced, so a null path or level throws NullPointerException here and
     * in equals. The 17 and 31 are the usual seed and multiplier for combining field hashes.
     */
    @Override
    public int hashCode() {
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

        // Requires the exact same class; instances of other classes never compare equal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final GetTopicDetailsRequest that = (GetTopicDetailsRequest) o;

        return
                theTopicPath.equals(that.theTopicPath) &&
                theLevel.equals(that.theLevel);
    }

    /**
     * Only the class name is printed; the path and level are left out.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
