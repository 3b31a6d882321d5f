package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;

import java.util.concurrent.CompletableFuture;

/**
 * Service to register a notification stream.
 *
 */
public interface MissingTopicHandlerRegistration {

    /**
     * Register a missing topic notification stream.
     *
     * @param topicSelector
     *            the topic selector for which the handler is called
     * @param handler
     *            the handler to be called when clients attempt to reference a
     *            topic for the first time with a given topic path.
     * @return a future which completes indicating whether the missing
     *         topic stream was registered successfully.
     */
    CompletableFuture<Registration> register(String topicSelector,
        TopicControl.MissingTopicNotificationStream handler);
}
