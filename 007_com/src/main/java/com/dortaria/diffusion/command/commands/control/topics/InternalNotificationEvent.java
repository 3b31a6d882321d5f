package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.client.features.control.topics.TopicNotifications;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.conversation.ConversationId;

/**
 * A topic notification event sent to the listener registration with the
 * given conversation ID: a notification for a selected topic, or for a
 * descendant of a selected topic.
 */
public interface InternalNotificationEvent {

    /**
     * @return the conversation ID of the listener registration
     */
    ConversationId getCid();

    /**
     * @return the topic path
     */
    String getTopicPath();

    /**
     * @return the topic specification, null for a descendant event
     */
    TopicSpecification getTopicSpecification();

    /**
     * @return true for an event about a descendant of a selected topic
     */
    boolean isDescendantEvent();

    /**
     * @return the type of the event
     */
    TopicNotifications.TopicNotificationListener.NotificationType getEventType();
}
