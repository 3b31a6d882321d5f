package com.dortaria.diffusion.client.types;

/**
 * Permissions that apply to a topic and the topics below it.
 */
public enum TopicPermission implements Permission {
    /** Read a topic. */
    READ_TOPIC,
    /** Update a topic. */
    UPDATE_TOPIC,
    /** Add or remove a topic. */
    MODIFY_TOPIC,
    /** Send a message to a handler registered for the topic. */
    SEND_TO_MESSAGE_HANDLER,
    /** Send a message to a session using the topic. */
    SEND_TO_SESSION,
    /** Use a selector that names the topic. */
    SELECT_TOPIC
}
