package com.dortaria.diffusion.command.commands.removals;

import net.jcip.annotations.Immutable;

/**
 * The event that is fired when a topic removal changes state.
 */
@Immutable
public final class TopicRemovalStateChangeEvent {

    private final int theTopicId;
    private final boolean isSatisfied;

    /**
     * Default constructor
     *
     * @param topicId the topic
     * @param satisfied whether the removal is satisfied or not
     */
    public TopicRemovalStateChangeEvent(int topicId, boolean satisfied) {
        this.theTopicId = topicId;
        this.isSatisfied = satisfied;
    }

    /**
     * Get the topic id that has changed state
     *
     * @return the topicId
     */
    public int getTopicId() {
        return theTopicId;
    }

    /**
     * Whether the removal is satisfied or not
     *
     * @return if it is satisfied
     */
    public boolean isSatisfied() {
        return isSatisfied;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Both fields feed the hash, matching equals, so events for the same topic with different
        // satisfied states usually hash apart.
        result = prime * result + Boolean.hashCode(isSatisfied);
        result = prime * result + theTopicId;
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (null == other) return false;
        if (getClass() != other.getClass()) return false;
        TopicRemovalStateChangeEvent that = (TopicRemovalStateChangeEvent) other;
        return theTopicId == that.theTopicId &&
               isSatisfied == that.isSatisfied;
    }

    @Override
    public String toString() {
        // For example, topic 7 satisfied gives "TopicRemovalStateChangeEvent : 7=true".
        return getClass().getSimpleName() + " : " + theTopicId + "=" + isSatisfied;
    }
}
