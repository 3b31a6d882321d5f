package com.dortaria.diffusion.command.commands;

import com.dortaria.diffusion.topics.info.TopicInfo;

import net.jcip.annotations.Immutable;

/**
 * Notification that a session has been subscribed to a topic, with the
 * information about the topic.
 */
@Immutable
public final class SubscriptionNotification {

    private final TopicInfo theTopicInfo;

    /**
     * Constructor.
     *
     * @param topicInfo the topic information
     */
    public SubscriptionNotification(TopicInfo topicInfo) {
        theTopicInfo = topicInfo;
    }

    /**
     * @return the topic information
     */
    public TopicInfo getTopicInfo() {
        return theTopicInfo;
    }

    @Override
    public int hashCode() {
        return theTopicInfo.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return theTopicInfo.equals(((SubscriptionNotification) o).theTopicInfo);
    }

    @Override
    public String toString() {
        return "SubscriptionNotification [" + theTopicInfo + "]";
    }
}
