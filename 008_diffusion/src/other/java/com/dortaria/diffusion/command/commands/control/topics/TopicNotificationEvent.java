/*
 * An InternalNotificationEvent carrying the conversation id, topic path, notification type and
 * specification of one topic. isDescendantEvent always returns false, which separates it from
 * TopicDescendantEvent. Equality and hashing cover all four fields.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.client.features.control.topics.TopicNotifications.TopicNotificationListener.NotificationType;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.conversation.ConversationId;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A topic notification event for notifying listeners on topic added / removed
 * events to confirm a specific topics existence and it's specification.
 */
@Immutable
public final class TopicNotificationEvent implements InternalNotificationEvent {
    private final ConversationId cid;
    private final String topicPath;
    private final TopicSpecification specification;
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
     * @param specification
     *            the topic's {@link TopicSpecification}
     */
    public TopicNotificationEvent(
        ConversationId cid,
        String topicPath,
        NotificationType type,
        TopicSpecification specification) {
        // The constructor takes type third and specification fourth, while the fields are declared
        // with specification before type, so callers must follow the parameter order.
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
        // Fixed false, marking every instance as a single-topic event whose specification is
        // expected to be present.
        return false;
    }

    @Override
    public NotificationType getEventType() {
        return type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(cid, topicPath, specification, type);
    }

    @SuppressWarnings("PMD.CyclomaticComplexity")
    @Override
    public boolean equals(Object o) {
        // There is no identity shortcut, so even a self comparison runs every field check;
        // instanceof also rejects null.
        if (!(o instanceof TopicNotificationEvent)) {
            return false;
        }

        TopicNotificationEvent other = (TopicNotificationEvent) o;

        // Each field is dereferenced on this instance, so all four must be non-null for equals to
        // return rather than throw.
        return cid.equals(other.cid)
            && topicPath.equals(other.topicPath)
            && type.equals(other.type)
            && specification.equals(other.specification);

    }

    @Override
    public String toString() {
        // Output order is class name, cid, type, path, then specification, which differs from the
        // field declaration order.
        return String.format(
            "%s(%s, %s, %s, %s)",
            getClass().getSimpleName(),
            cid,
            type,
            topicPath,
            specification);
    }
}
