package com.dortaria.diffusion.api.client.notify;

import com.dortaria.diffusion.api.topic.TopicDefinition;
import com.dortaria.diffusion.api.topic.TopicProperty;

import java.util.Map;

/**
 * The application should implement this interface to receive topic notification messages.
 */
public interface TopicNotifyTopicListener {

    /**
     * Called when information is received about a topic that has been added.
     * 
     * @param name
     *     - Topic's full name
     * @param details
     *     - TopicDefinition corresponding to the added topic
     */
    void topicAdded(String name, TopicDefinition details);

    /**
     * Called when notified that a topic has been removed.
     * 
     * @param name
     *     - Topic's full name
     */
    void topicRemoved(String name);

    /**
     * Called when information is received about an updated topic.
     * 
     * @param name
     *     - Topic's full name
     * @param updates
     *     - Map detailing the updated TopicProperty values.
     */
    void topicUpdated(String name, Map<TopicProperty, Object> updates);

}
