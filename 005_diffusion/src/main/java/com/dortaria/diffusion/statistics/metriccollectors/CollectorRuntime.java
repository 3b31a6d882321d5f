package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.api.internal.topic.TopicInfo;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

/**
 * Interface that provides methods for writing metrics.
 */
public interface CollectorRuntime {
  /**
   * @return The topic selector which can be used for matching.
   */
  InternalTopicSelector getSelector();
  
  /**
   * Obtain a TopicMetrics object for the given TopicInfo object.
   * 
   * @param topic The topic we are looking for.
   * 
   * @return the TopicMetrics for that topic.
   */
  TopicMetrics metricsFor(TopicInfo topic);
}
