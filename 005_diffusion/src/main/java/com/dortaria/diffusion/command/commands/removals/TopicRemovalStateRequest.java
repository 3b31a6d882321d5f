package com.dortaria.diffusion.command.commands.removals;

import net.jcip.annotations.Immutable;

/**
 * A request to another server for the removal state of the topic with the
 * given topic id.
 */
@Immutable
public final class TopicRemovalStateRequest {

    private final int theTopicId;

    /**
     * Constructor.
     *
     * @param topicId the topic id
     */
    public TopicRemovalStateRequest(int topicId) {
        theTopicId = topicId;
    }

    public int getTopicId() {
        return theTopicId;
    }

    @Override
    public int hashCode() {
        return theTopicId;
    }

    @Override
    public boolean equals(Object other) {
        return this == other ||
            other instanceof TopicRemovalStateRequest &&
                theTopicId == ((TopicRemovalStateRequest) other).theTopicId;
    }

    @Override
    public String toString() {
        return "TopicRemovalStateRequest [" + theTopicId + "]";
    }
}
