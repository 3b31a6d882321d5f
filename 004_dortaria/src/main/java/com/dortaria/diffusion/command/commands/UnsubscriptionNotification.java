package com.dortaria.diffusion.command.commands;

import com.dortaria.diffusion.client.features.Topics;

import net.jcip.annotations.Immutable;

/**
 * Notification that a session has been unsubscribed from the topic with the
 * given topic id, and why.
 */
@Immutable
public final class UnsubscriptionNotification {

    private final int theTopicId;
    private final Topics.UnsubscribeReason theReason;

    /**
     * Constructor.
     *
     * @param topicId the topic id
     * @param reason the reason for the unsubscription
     */
    public UnsubscriptionNotification(
            int topicId,
            Topics.UnsubscribeReason reason) {
        theTopicId = topicId;
        theReason = reason;
    }

    /**
     * @return the topic id
     */
    public int getTopicId() {
        return theTopicId;
    }

    /**
     * @return the reason for the unsubscription
     */
    public Topics.UnsubscribeReason getReason() {
        return theReason;
    }

    @Override
    public int hashCode() {
        return theTopicId * 31 + theReason.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final UnsubscriptionNotification other = (UnsubscriptionNotification) o;
        return theTopicId == other.theTopicId && theReason == other.theReason;
    }

    @Override
    public String toString() {
        return "UnsubscriptionNotification [TopicId=" + theTopicId + ", Reason=" + theReason + "]";
    }
}
