package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.features.control.topics.TopicControl;

/**
 * Register a missing topic handler.
 * 
 * 
 */
public interface MissingTopicHandlerRegistration {

    /**
     * Registers a new missing topic handler.
     * 
     * @param topicSelector
     *            topic selector expression to register.
     * @param newHandler
     *            a new client control server callback handler.
     */
    void register(String topicSelector, TopicControl.MissingTopicHandler newHandler);

}
