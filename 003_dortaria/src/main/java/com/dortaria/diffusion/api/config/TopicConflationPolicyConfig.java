package com.dortaria.diffusion.api.config;

import com.dortaria.diffusion.api.topic.TopicSelector;

/**
 * Topic conflation policy configuration interface.
 *
 */
public interface TopicConflationPolicyConfig extends Config {

  /**
   * Return the owner root configuration reference.
   *
   * @return Conflation configuration.
   */
  public ConflationConfig getConflation();

  /**
   * Return the topic selector.
   *
   * @return The topic selector.
   */
  public TopicSelector getTopicSelector();

  /**
   * Return the policy.
   *
   * @return The policy.
   */
  public ConflationPolicyConfig getPolicy();
}
