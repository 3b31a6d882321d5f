package com.dortaria.diffusion.api.message;

/**
 * The MessageSource interface defines an interface between a {@link TopicNotificationListener}, which
 * processes topic notifications, and a {@link TopicClient} which must provide information on the
 * originating source of a topic.
 *
 */
public interface MessageSource {
    /**
     * Determine the type of the message source.
     *
     * @return the {@link MessageSourceType}.
     */
    MessageSourceType getMessageSourceType();

    /**
     * Returns the clientID.
     *
     * @return the clientID string.
     */
    String getClientID();
}
