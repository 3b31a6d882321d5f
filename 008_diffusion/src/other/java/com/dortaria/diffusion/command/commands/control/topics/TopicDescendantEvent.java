/*
 * An InternalNotificationEvent reporting a conversation id, a topic path and a notification type
 * for a descendant notification. It carries no specification, so getTopicSpecification returns
 * null and isDescendantEvent returns true. Consumers can use that flag to tell it apart from
 * TopicNotificationEvent, which carries a specification and reports false.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.client.features.control.topics.TopicNotifications.TopicNotificationListener.NotificationType;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.conversation.ConversationId;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A topic descendant event for notifying listeners on topic added / removed events to confirm a topics existence [or lack] and it's immediate descendants.
 */
@Immutable
public final class TopicDescendantEvent implements InternalNotificationEvent {
    private final ConversationId cid;
    private final String topicPath;
    private final NotificationType type;

    /**
     * Constructor.
     *
     * @param cid
     *            the {@link ConversationId}
     * @param topicPath
     *            the topic path
     * @param type
     *            the {@link NotificationType}
     */
    public TopicDescendantEvent(ConversationId cid, String topicPath, NotificationType type) {
        this.cid = cid;
        this.topicPath = topicPath;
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
    public NotificationType getEventType() {
        return type;
    }

    @Override
    public boolean isDescendantEvent() {
        // Hard-coded, so every instance counts as a descendant event whatever its fields hold.
        return true;
    }

    @Override
    public TopicSpecification getTopicSpecification() {
        // Always null, so callers must check isDescendantEvent or test for null before using the
        // specification.
        return null;
    }

    @Override
    public int hashCode() {
        // Objects.hash covers the same three fields that equals compares, which keeps equal events
        // at equal hashes.
        return Objects.hash(cid, topicPath, type);
    }

    @SuppressWarnings("PMD.CyclomaticComplexity")
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof TopicDescendantEvent)) {
            return false;
        }

        TopicDescendantEvent other = (TopicDescendantEvent) o;

        // Calls equals directly on this event's fields, so all three must be non-null here,
        // although hashCode through Objects.hash would accept nulls.
        return cid.equals(other.cid)
                && topicPath.equals(other.topicPath)
                && type.equals(other.type);

    }

    @Override
    public String toString() {
        // The type is printed before the path, unlike the constructor order: simple class name,
        // then cid, type and path.
        return String.format("%s(%s, %s, %s)", getClass().getSimpleName(), cid, type, topicPath);
    }
}
