package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.features.control.topics.TopicUpdateControl;
import com.dortaria.diffusion.client.session.SessionClosedException;

/**
 * {@link TopicUpdateControl.Updater} interface that supports {@code byte[]}
 * updates.
 */
public interface BytesUpdater extends InternalUpdater {

    /**
     * Updates the topic at the given path with the given value, which came from
     * a {@code byte[]}.
     *
     * @param <C> the context type
     * @param topicPath the topic path
     * @param content the bytes
     * @param context the callback scope
     * @param callback the callback
     * @throws IllegalArgumentException if the arguments are invalid or the path
     * identifies an unknown topic
     * @throws SessionClosedException if the session is closed.
     */
    <C> void updateBytes(
            String topicPath,
            byte[] content,
            C context,
            UpdateContextCallback<C> callback)
            throws IllegalArgumentException, SessionClosedException;

    /**
     * Applies the given delta to the topic at the given path, where the value
     * delta came from a {@code byte[]}.
     *
     * @param <C> the context type
     * @param topicPath the topic path
     * @param deltaId the delta ID
     * @param delta the delta
     * @param context the callback scope
     * @param callback the callback
     * @throws IllegalArgumentException if the arguments are invalid or the path
     * identifies an unknown topic
     * @throws SessionClosedException if the session is closed.
     */
    <C> void applyDelta(
            String topicPath,
            int deltaId,
            byte[] delta,
            C context,
            UpdateContextCallback<C> callback)
            throws IllegalArgumentException, SessionClosedException;
}
