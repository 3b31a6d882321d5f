/*
 * An immutable value that pairs a topic path with its topic type and serves as the TopicInfo used
 * during compaction. Two instances are equal exactly when both fields match.
 */
package com.dortaria.diffusion.persistence.compact.topics;

import com.dortaria.diffusion.api.internal.topic.TopicInfo;
import com.dortaria.diffusion.client.topics.details.TopicType;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * {@link TopicInfo} implementation to be used in compaction.
 */
@Immutable
final class PersistenceTopicInfo implements TopicInfo {
    private final String path;
    private final TopicType topicType;

    PersistenceTopicInfo(String path, TopicType topicType) {
        this.path = path;
        this.topicType = topicType;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public TopicType getTopicType() {
        return topicType;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // An exact class comparison means no other TopicInfo implementation ever equals this one,
        // even with the same path and type.
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        PersistenceTopicInfo that = (PersistenceTopicInfo) other;
        return path.equals(that.path) &&
            topicType == that.topicType;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields equals compares, so equal instances always hash alike.
        return Objects.hash(path, topicType);
    }

    @Override
    public String toString() {
        return "PersistenceTopicInfo{" +
            "path='" + path + '\'' +
            ", topicType=" + topicType +
            '}';
    }
}
