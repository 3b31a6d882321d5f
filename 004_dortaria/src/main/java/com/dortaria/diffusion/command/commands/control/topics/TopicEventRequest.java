package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.command.commands.control.AbstractContextInjectable;
import com.dortaria.diffusion.conversation.ConversationId;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * Contains details regarding a topic event.
 *
 *
 */
@Immutable
@ThreadSafe
public final class TopicEventRequest
    extends AbstractContextInjectable {


    /**
     * Enumeration of possible topic event
     */
    public enum TopicEventType {

        /** topic has subscribers */
        HAS_SUBSCRIBERS,
        /** topic has no subscribers */
        NO_SUBSCRIBERS;
    }


    /** topic path */
    private final String topicPath;
    /** event type */
    private final TopicEventType eventType;


    /**
     * Constructor.
     *
     * @param topicPath topic path
     * @param eventType topic event
     */
    public TopicEventRequest(
        final String topicPath,
        final TopicEventType eventType) {

        // This form passes a null conversation ID to the superclass, so the context is left unset.
        this(topicPath, eventType, null);
    }


    /**
     * Constructor.
     *
     * @param topicPath topic path
     * @param eventType topic event
     * @param conversationId conversation id
     */
    public TopicEventRequest(
        final String topicPath,
        final TopicEventType eventType,
        final ConversationId conversationId) {

        super(conversationId);

        this.topicPath = topicPath;
        this.eventType = eventType;
    }


    /**
     * @return topicPath
     */
    public String getTopicPath() {
        return topicPath;
    }


    /**
     * @return eventType
     */
    public TopicEventType getEventType() {
        return eventType;
    }


    @Override
    public int hashCode() {

        int result = super.hashCode();

        // topicPath and eventType are never null-checked. A null in either makes hashCode and
        // equals throw NullPointerException.
        result = 31 * result + topicPath.hashCode();
        result = 31 * result + eventType.hashCode();

        return result;
    }


    @Override
    public boolean equals(
        final Object o) {

        if (o == this) {
            return true;
        }

        if (!super.equals(o)) {
            return false;
        }

        // The cast is only safe because super.equals has returned true. It relies on the
        // superclass rejecting objects of any other class; otherwise this line throws
        // ClassCastException.
        final TopicEventRequest other = (TopicEventRequest) o;

        // Equality also covers the superclass state checked above, not just the path and event
        // type.
        return topicPath.equals(other.topicPath)
            && eventType.equals(other.eventType);
    }


    @Override
    public String toString() {

        return String.format(
            "%s(%s, %s, %s)",
            getClass().getSimpleName(),
            topicPath,
            eventType,
            super.getContextUnchecked());
    }

}
