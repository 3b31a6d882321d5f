package com.dortaria.diffusion.client.types;

/**
 * Permissions that apply to a path and the paths below it.
 */
public enum PathPermission implements Permission {
    /** Read a topic. */
    READ_TOPIC,
    /** Update a topic. */
    UPDATE_TOPIC,
    /** Add or remove a topic. */
    MODIFY_TOPIC,
    /** Send a message to a handler registered for the path. */
    SEND_TO_MESSAGE_HANDLER,
    /** Send a message to a session using the path. */
    SEND_TO_SESSION,
    /** Use a selector that names the path. */
    SELECT_TOPIC,
    /** Query obsolete time series events. */
    QUERY_OBSOLETE_TIME_SERIES_EVENTS,
    /** Edit any time series event. */
    EDIT_TIME_SERIES_EVENTS,
    /** Edit time series events the session wrote. */
    EDIT_OWN_TIME_SERIES_EVENTS,
    /** Acquire the session lock of the name. */
    ACQUIRE_LOCK,
    /** A permission that this version does not know. */
    UNKNOWN_PATH_PERMISSION,
    /** Expose the branch to a session tree. */
    EXPOSE_BRANCH
}
