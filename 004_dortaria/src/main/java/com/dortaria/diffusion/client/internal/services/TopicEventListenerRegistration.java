/*
 * Declares the operation that attaches a topic event listener to a topic path.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.features.control.topics.TopicControl;

public interface TopicEventListenerRegistration {
    void register(
            final String topicPath,
            final TopicControl.TopicEventListener handler);
}
