package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.features.control.topics.TopicUpdateControl;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.io.bytes.IBytes;

/**
 * Implementations of this interface can update topics with values or deltas
 * already in serialised form.
 *
 */
public interface BytesUpdater extends TopicUpdateControl.Updater {

    /**
     * Update a topic with the given bytes.
     *
     * @param <C> the context type
     * @param topicPath the topic to update
     * @param value the value to apply to this topic
     * @param context the application state that should be passed back to the
     *        callback.
     * @param callback the callback to be called once the server has responses
     *        or
     *        the update timed out
     * @throws IllegalArgumentException if the topic is not recognised by the
     *         server.
     * @throws SessionClosedException if the update request was made when the
     *         session was closed.
     */
    <C> void updateBytes(
            String topicPath,
            IBytes value,
            C context,
            UpdateContextCallback<C> callback
        )
        throws IllegalArgumentException, SessionClosedException;

    /**
     * Apply the given delta to a topic.
     *
     * @param <C> the context type.
     * @param topicPath the topic to apply the delta to.
     * @param delta the delta to apply to the topic value.
     * @param context the application state that should be passed back to the
     *        callback.
     * @param callback the callback to be called once the server has responses
     *        or
     *        the update timed out
     * @throws IllegalArgumentException when the topic is not known to the
     *         server or supplied the delta is not valid
     * @throws SessionClosedException if the request was made when the
     *         session was closed.
     */
    <C> void applyDelta(
            String topicPath,
            IBytes delta,
            C context,
            UpdateContextCallback<C> callback
        )
        throws IllegalArgumentException, SessionClosedException;
}
