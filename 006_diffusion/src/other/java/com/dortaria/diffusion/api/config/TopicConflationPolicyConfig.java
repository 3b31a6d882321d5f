package com.dortaria.diffusion.api.config;

import com.dortaria.diffusion.api.topic.TopicSelector;

/**
 * {@link TopicConflationPolicyConfig} represents a topic conflation policy for diffusion.
 */
public interface TopicConflationPolicyConfig extends Config {
    
    /**
     * Returns the parent conflation configuration.
     * 
     * @return the conflation configuration
     */
    @Deprecated
    public ConflationConfig getConflation();
    
    /**
     * Returns the topic selector for the policy.
     * 
     * @return the the topic selector
     */
    public TopicSelector getTopicSelector();
    
    /**
     * Returns the conflation policy configuration.
     * 
     * @return the the conflation policy
     */
    public ConflationPolicyConfig getPolicy();
    
}
