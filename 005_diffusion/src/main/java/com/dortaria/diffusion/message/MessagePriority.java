package com.dortaria.diffusion.message;

import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

/**
 * The priority of a message.
 *
 */
public enum MessagePriority {

    /**
     * Low priority, other messages may be expedited ahead of these messages.
     */
    LOW,

    /**
     * Some regular type of message, e.g. a topic message that has not been set to a specific priority.
     */
    DEFAULT,

    /**
     * Messages that should be moved ahead of other messages in the outbound queue so that they are expedited.
     */
    HIGH,

    /**
     * Specific messages that must be queued and delivered in strict order.
     */
    IN_ORDER;

    /**
     * Get the message priority to use for some topic priority.
     *
     * @param topicPriority The topic priority
     * @return The message priority for that topic priority
     */
    public static MessagePriority toMessagePriority(InternalTopicSpecification.TopicPriority topicPriority) {
        // Only HIGH and LOW have their own mapping; every other topic priority becomes DEFAULT, so
        // IN_ORDER is never returned. A null topicPriority throws NullPointerException from the
        // switch.
        switch (topicPriority) {
        case HIGH:
            return HIGH;
        case LOW:
            return LOW;
        default:
            return DEFAULT;
        }
    }
}
