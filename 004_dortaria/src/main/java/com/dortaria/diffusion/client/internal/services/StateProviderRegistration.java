package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.features.control.topics.TopicControl;

/**
 * Registers a TopicControl.StateProvider to answer state requests for one topic path.
 */
public interface StateProviderRegistration {

    /**
     * Register a state provider to supply topic state for the given topic path.
     *
     * @param topicPath the topic path
     * @param stateProvider the {@link TopicControl.StateProvider} request handler
     */
    void register(String topicPath, TopicControl.StateProvider stateProvider);
}
