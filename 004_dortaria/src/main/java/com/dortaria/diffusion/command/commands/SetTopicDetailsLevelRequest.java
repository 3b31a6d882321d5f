package com.dortaria.diffusion.command.commands;

import com.dortaria.diffusion.client.topics.details.TopicDetails;

import net.jcip.annotations.Immutable;

/**
 * Class representing a request to set the level of topic details that a
 * session receives.
 */
@Immutable
public final class SetTopicDetailsLevelRequest {

    /**
     * The request for full topic details.
     */
    public static final SetTopicDetailsLevelRequest FULL =
        new SetTopicDetailsLevelRequest(TopicDetails.Level.FULL);

    private final TopicDetails.Level theLevel;

    /**
     * Set topic details level request.
     *
     * @param level details level
     */
    public SetTopicDetailsLevelRequest(TopicDetails.Level level) {
        theLevel = level;
    }

    /**
     * Returns the details level.
     *
     * @return details level
     */
    public TopicDetails.Level getLevel() {
        return theLevel;
    }

    @Override
    public int hashCode() {
        return theLevel.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        return theLevel == ((SetTopicDetailsLevelRequest) o).theLevel;
    }

    @Override
    public String toString() {
        return "SetTopicDetailsLevelRequest [" + theLevel + "]";
    }
}
