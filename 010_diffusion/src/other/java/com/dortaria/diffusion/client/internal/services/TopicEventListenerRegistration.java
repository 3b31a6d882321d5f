package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;

import java.util.concurrent.CompletableFuture;

/**
 * Register for topic events.
 */
public interface TopicEventListenerRegistration {

    /**
     * Register a {@link TopicControl.TopicEventStream} for topic events associated with the given topic path.
     *
     * @param topicPath topic path
     * @param listener TopicEventStream to receive updates
     */
    CompletableFuture<Registration> register(String topicPath, TopicControl.TopicEventStream listener);

    /**
     * Register a {@link TopicControl.TopicEventListener} for topic events associated with the given topic path.
     *
     * @param topicPath topic path
     * @param handler TopicEventListener to receive updates
     */
    void register(String topicPath, TopicControl.TopicEventListener handler);

}
