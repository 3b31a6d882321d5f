package com.dortaria.diffusion.client.internal.services.topics.sources;

import com.dortaria.diffusion.client.features.control.topics.TopicUpdateControl;

/**
 * Registers {@link TopicUpdateControl.UpdateSource update sources} with the server.
 */
public interface UpdateSourceRegistration {

    /**
     * Register an update source for a topic path or selector.
     *
     * @param path the topic path or selector
     * @param updateSource the update source
     */
    void registerUpdateSource(String path, TopicUpdateControl.UpdateSource updateSource);
}
