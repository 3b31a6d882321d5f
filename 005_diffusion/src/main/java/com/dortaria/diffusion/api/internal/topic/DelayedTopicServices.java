package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.views.DerivedReferenceTopic;

import java.util.List;

/**
 * Internal services for applying delayed publications, updates and removals
 * to derived topics.
 */
public interface DelayedTopicServices {

    /**
     * Publishes a topic initially.
     *
     * @param topic topic to publish
     */
    void delayedPublish(DerivedReferenceTopic topic);

    /**
     * Removes topics.
     *
     * @param topic topics to remove
     */
    void delayedRemove(List<DerivedReferenceTopic> topic);

    /**
     * Updates a topic's value.
     *
     * @param topic topic to update
     * @param content bytes to update
     */
    void delayedUpdate(DerivedReferenceTopic topic, IBytes content);

    /**
     * Updates a topic's value by applying a delta.
     *
     * @param topic topic to update
     * @param delta delta bytes to apply
     */
    void delayedApplyDelta(DerivedReferenceTopic topic, IBytes delta);
}
