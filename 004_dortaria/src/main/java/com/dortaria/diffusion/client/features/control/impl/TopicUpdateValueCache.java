package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.topics.TopicSelector;

/**
 * Cache of last values sent to topics.
 *
 */
public interface TopicUpdateValueCache {

    /**
     * @param topicPath the topic path
     * @return The cached value if present, otherwise null
     */
    Object get(String topicPath);

    /**
     * @param topicPath the topic path
     * @param newValue value to add
     * @return the previous value if present
     */
    Object put(String topicPath, Object newValue);

    /**
     * @param topicPath the topic path
     * @return the previous value if present
     */
    Object remove(String topicPath);

    /**
     * Bulk remove of cached values.
     * @param selector the selector for topics to remove.
     */
    void remove(TopicSelector selector);

    /**
     * Clear the cache.
     */
    void clear();
}
