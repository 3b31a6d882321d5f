package com.dortaria.diffusion.api.message;

/**
 * This enumeration defines the source of a message such that a
 * {@link com.dortaria.diffusion.api.topic.cachemaster.TopicEventConsumer TopicEventConsumer} can distinguish the
 * origin of the message. The message source may be one of
 * {@link #TOPIC_CLIENT}, {@link #EVENT_PUBLISHER} or {@link #SERVER}.
 *
 */
public enum MessageSourceType {
    /**
     * The message originated from another Diffusion topic client.
     */
    TOPIC_CLIENT,
    /**
     * The message was published to the cache master by the remote DiffusionLocal instance.
     */
    EVENT_PUBLISHER,
    /**
     * The message originated from the Diffusion server.
     */
    SERVER;
}
