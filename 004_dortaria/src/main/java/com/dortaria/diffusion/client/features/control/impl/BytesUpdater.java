package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.features.control.topics.TopicUpdateControl;
import com.dortaria.diffusion.client.session.SessionClosedException;

/**
 * A {@link TopicUpdateControl.Updater} extension to respond to the special update case of Byte arrays.
 *
 *
 */
public interface BytesUpdater extends TopicUpdateControl.Updater {

    /**
     * Update a topic using a byte array with context.
     *
     * @param topicPath the topic path or path template to update.
     * @param update the update to publish.
     * @param context to be returned with the callback.
     * @param callback that will be called either on processing of the request
     *      or if it is discarded.
     * @throws IllegalArgumentException
     *             if there is a problem with the topic path, or the update
     *             value
     * @throws SessionClosedException if the session has been closed
     */
    <C> void updateBytes(
        String topicPath,
        byte[] update,
        C context,
        UpdateContextCallback<C> callback) throws IllegalArgumentException, SessionClosedException;

    /**
     * Apply a delta to a topic using a byte array with context.
     *
     * @param topicPath the topic path or path template to apply the delta to
     * @param expectedVersion version expected to be the latest for the topic
     * @param delta the raw delta to apply to the topic content
     * @param context to be returned with the callback.
     * @param callback that will be called either on processing of the request
     *        or if it is discarded.
     * @throws IllegalArgumentException if there is a problem with the topic
     *         path, the expected version or the topic content
     * @throws SessionClosedException if the session has been closed
     */
    <C> void applyDelta(
        String topicPath,
        int expectedVersion,
        byte[] delta,
        C context,
        UpdateContextCallback<C> callback) throws IllegalArgumentException, SessionClosedException;
}
