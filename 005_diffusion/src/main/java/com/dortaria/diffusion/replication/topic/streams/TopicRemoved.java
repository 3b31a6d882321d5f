/*
 * Carries only the id of a removed topic, for replicating that removal; two instances are equal
 * exactly when their ids match.
 */
package com.dortaria.diffusion.replication.topic.streams;

import net.jcip.annotations.Immutable;

/**
 * Information used to replicate topic removal on a replication stream.
 *
 */
@Immutable
public final class TopicRemoved {

    private final int topicId;

    /**
     * Constructor.
     *
     * @param topicId the topic id
     */
    public TopicRemoved(final int topicId) {
        this.topicId = topicId;
    }

    public int getTopicId() {
        return topicId;
    }

    @Override
    public int hashCode() {
        // The id itself is the hash, which stays consistent with equals comparing ids alone.
        return topicId;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof TopicRemoved)) {
            return false;
        }
        TopicRemoved other = (TopicRemoved) o;
        return topicId == other.topicId;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ":" + topicId;
    }
}
