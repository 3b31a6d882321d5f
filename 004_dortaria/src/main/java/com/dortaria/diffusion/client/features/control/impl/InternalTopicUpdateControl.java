package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.features.control.topics.TopicUpdateControl;
import com.dortaria.diffusion.client.session.SessionClosedException;

/**
 * Internal extension of {@link TopicUpdateControl}.
 */
public interface InternalTopicUpdateControl extends TopicUpdateControl {

    /**
     * Topic updater for delta updaters.
     *
     * This is a value updater with the ability to apply deltas.
     *
     * @param <V> the value type
     * @param <D> the delta type
     */
    interface DeltaUpdater<V, D> extends TopicUpdateControl.ValueUpdater<V> {

        /**
         * Apply a delta to the value type for the specified topic.
         *
         * The delta is only applied on this client if a new stream value
         * can't be sent to the server.
         *
         * @param topicPath the topic path
         * @param delta the delta
         * @param callback the completion callback
         *
         * @throws IllegalArgumentException if no value updater is registered
         *                                  for the TopicType
         * @throws SessionClosedException   if the session is closed
         */
        void applyDelta(String topicPath, D delta, TopicUpdateControl.Updater.UpdateCallback callback)
            throws IllegalArgumentException, SessionClosedException;

        /**
         * Apply a delta to the value type for the specified topic.
         *
         * The delta is only applied on this client if a new stream value
         * can't be sent to the server.
         *
         * @param topicPath the topic path
         * @param delta the delta
         * @param context the context
         * @param callback the completion callback
         *
         * @param <C> the context type
         *
         * @throws IllegalArgumentException if no value updater is registered
         * for the TopicType
         * @throws SessionClosedException if the session is closed
         */
        <C> void applyDelta(
            String topicPath,
            D delta,
            C context,
            TopicUpdateControl.Updater.UpdateContextCallback<C> callback)
                throws IllegalArgumentException, SessionClosedException;

    }
}
