package com.dortaria.diffusion.client.internal.services.topics.sources;

import com.dortaria.diffusion.client.features.control.topics.TopicUpdateControl;

/**
 * Internal interface for Topic Source control operations.
 */
public interface TopicSourceRegistration {

  /**
   * Register a Topic Source to provide content for a topic path or selector.
   *
   * @param topicPath the topic path or selector
   * @param handler the {@link TopicUpdateControl.TopicSource} to register for the topic path or selector
   */
  public void registerTopicSource(String topicPath, TopicUpdateControl.TopicSource handler);
}
