package com.dortaria.diffusion.api.client.notify;

import com.dortaria.diffusion.api.topic.TopicDefinition;
import com.dortaria.diffusion.api.topic.TopicProperty;

import java.util.Map;

/**
 * Listeners for topic notifications.
 */
@Deprecated
public interface TopicNotifyTopicListener {

  /**
   * Method invoked when a given topic is added.
   * 
   * @param topic The name of the added topic.
   * @param definition Associated definition for the added topic.
   */
  public void topicAdded(String topic,
                         TopicDefinition definition);

  /**
   * Method invoked when a given topic is removed.
   * 
   * @param topic The name of the removed topic.
   */
  public void topicRemoved(String topic);

  /**
   * Method invoked when a given topic is notified as having changed properties.
   * 
   * @param topic The name of the property updated topic.
   * @param properties All new properties for the updated topic.
   */
  public void topicUpdated(String topic,
                           Map<TopicProperty, Object> properties);
}
