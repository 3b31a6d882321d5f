/*
 * Immutable notification that a topic path gained or lost interest, carrying the conversation id,
 * path, notification type and the topic's specification. isDescendantEvent returns false here,
 * while TopicDescendantEvent returns true and no specification, so code working through
 * InternalNotificationEvent can tell the two kinds apart. equals and hashCode both cover all four
 * fields.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.client.features.control.topics.TopicNotifications;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.conversation.ConversationId;

import java8.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The event generated when a given topic is being notified about a topic gaining or losing the interest.
 *
 */
@Immutable
public final class TopicNotificationEvent implements InternalNotificationEvent {

    private final ConversationId cid;
    private final String topicPath;
    /**
     * Unlike TopicDescendantEvent, this event holds the topic specification and returns it from
     * getTopicSpecification.
     */
    private final TopicSpecification specification;
    /**
     * The way this notification should be interpreted.
     */
    private final TopicNotifications.TopicNotificationListener.NotificationType type;

    /**
     * Constructor.
     *
     * @param cid cid for the event
     * @param topicPath topic path
     * @param type type of event
     * @param specification topic specification
     */
    public TopicNotificationEvent(
            ConversationId cid,
            String topicPath,
            TopicNotifications.TopicNotificationListener.NotificationType type,
            TopicSpecification specification) {
        this.cid = cid;
        this.topicPath = topicPath;
        this.specification = specification;
        this.type = type;
    }

    @Override
    public ConversationId getCid() {
        return cid;
    }

    @Override
    public String getTopicPath() {
        return topicPath;
    }

    @Override
    public TopicSpecification getTopicSpecification() {
        return specification;
    }

    @Override
    public boolean isDescendantEvent() {
        return false;
    }

    @Override
    public TopicNotifications.TopicNotificationListener.NotificationType getEventType() {
        return type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(
                cid,
                topicPath,
                specification,
                type);
    }

    @Override
    public boolean equals(Object o) {
        // The instanceof test rejects null; an identical reference is accepted through the field
        // comparisons below rather than through an early identity check.
        if (!(o instanceof TopicNotificationEvent)) {
            return false;
        }

        final TopicNotificationEvent other = (TopicNotificationEvent) o;

        // Each field of this event is dereferenced, so all four must be non-null when equals is
        // called.
        return cid.equals(other.cid) &&
                topicPath.equals(other.topicPath) &&
                type.equals(other.type) &&
                specification.equals(other.specification);
    }

    @Override
    public String toString() {
        // Fields are printed as cid, type, path and then specification, which differs from the
        // constructor's argument order.
        return String.format(
                "%s(%s, %s, %s, %s)",
                getClass().getSimpleName(),
                cid,
                type,
                topicPath,
                specification);
    }
}
