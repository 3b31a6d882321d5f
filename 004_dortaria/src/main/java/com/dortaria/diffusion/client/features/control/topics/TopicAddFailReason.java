package com.dortaria.diffusion.client.features.control.topics;

/**
 * Reason why a topic add failed.
 *
 */
public enum TopicAddFailReason {
    /**
     * Topic already exists on server.
     */
    EXISTS,

    /**
     * Topic already exists on server with types that do not match the
     * provided one.
     */
    EXISTS_MISMATCH,

    /**
     * Invalid topic path. Topic with this name cannot be added under given path.
     */
    INVALID_NAME,

    /**
     * Invalid topic details - given type cannot be added because of some
     * misconfiguration.
     */
    INVALID_DETAILS,

    /**
     * User code threw an exception.
     * @see TopicControl#addTopicFromValue(String, Object, AddCallback)
     * @see TopicControl#addTopicFromValue(String, Object, Object, AddContextCallback)
     */
    USER_CODE_ERROR,
    /**
     * Unable to locate given path.
     */
    TOPIC_NOT_FOUND,
    /**
     * Topic add operation fails as connection has no permission to create such topic
     * on the server.
     */
    PERMISSIONS_FAILURE,

    /**
     * Topic initialisation failed.
     */
    INITIALISE_ERROR,

    /**
     * Some unexpected error occurred.
     */
    UNEXPECTED_ERROR

}
