package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.features.control.impl.InternalTopicUpdateControl;
import com.dortaria.diffusion.client.features.control.topics.TopicUpdateControl;

/**
 * {@link TopicUpdateControl.Updater} interface that supports delta processing of
 * updates.
 */
public interface InternalUpdater extends TopicUpdateControl.Updater {

    /**
     * Create a {@link InternalTopicUpdateControl.DeltaUpdater} based on
     * the given value and delta classes.
     *
     * @param <V> the value class
     * @param <D> the delta class
     * @param valueClass the value class
     * @param deltaClass the delta class
     * @return the {@link InternalTopicUpdateControl.DeltaUpdater}
     * @throws IllegalArgumentException if no {@link InternalTopicUpdateControl.DeltaUpdater} is available for the supplied
     *         classes
     */
    <V, D> InternalTopicUpdateControl.DeltaUpdater<V, D> deltaUpdater(Class<V> valueClass, Class<D> deltaClass)
        throws IllegalArgumentException;
}
