package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.client.topics.TopicPathSelector;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.List;

/**
 * A class that can provide immediate results for topic selector resolution.
 *
 */
public interface TopicSelectorResolver {

    /**
     * Resolve a selector.
     *
     * @param selector provided selector.
     * @return set of topics.
     */
    List<Topic> resolve(InternalTopicSelector selector);

    /**
     * Resolve a topic path selector.
     *
     * @param topicPath provided selector.
     * @return set of topics.
     */
    List<Topic> resolve(TopicPathSelector topicPath);
}
