package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.client.features.control.topics.TopicNotifications;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.conversation.ConversationId;

import java8.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The event generated when a given topic is being notified about its descendant 'path' gained or lost interest.
 *
 */
@Immutable
public final class TopicDescendantEvent implements InternalNotificationEvent {

    private final ConversationId cid;
    private final String topicPath;
    /**
     * The way this notification should be interpreted.
     */
    private final TopicNotifications.TopicNotificationListener.NotificationType type;

    /**
     * Constructor.
     *
     * @param cid cid for the event
     * @param topicPath descendant topic path
     * @param type type of event
     */
    public TopicDescendantEvent(ConversationId cid, String topicPath,
            TopicNotifications.TopicNotificationListener.NotificationType type) {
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
    public TopicNotifications.TopicNotificationListener.NotificationType getEventType() {
        return type;
    }

    @Override
    public boolean isDescendantEvent() {
        // Always true here. Callers can use this to tell a descendant event from a
        // TopicNotificationEvent, which returns false.
        return true;
    }

    @Override
    public TopicSpecification getTopicSpecification() {
        // A descendant event never carries a specification. Callers must check isDescendantEvent
        // or handle null before using it.
        return null;
    }

    @Override
    public int hashCode() {
        return Objects.hash(cid, topicPath, type);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof TopicDescendantEvent)) {
            return false;
        }
        final TopicDescendantEvent other = (TopicDescendantEvent) o;

        // All three fields are dereferenced directly, so equal events need a non-null cid, path
        // and type.
        return cid.equals(other.cid) &&
                topicPath.equals(other.topicPath) &&
                type.equals(other.type);
    }

    @Override
    public String toString() {
        // The output order is cid, type, path, which differs from the constructor's argument
        // order.
        return String.format("%s(%s, %s, %s)", getClass().getSimpleName(), cid, type, topicPath);
    }
}
