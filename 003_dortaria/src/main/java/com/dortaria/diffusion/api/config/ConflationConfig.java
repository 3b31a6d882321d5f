package com.dortaria.diffusion.api.config;

import com.dortaria.diffusion.api.conflation.MessageMatcher;
import com.dortaria.diffusion.api.conflation.MessageMerger;

import java.util.List;

/**
 * Conflation configuration.
 *
 */
public interface ConflationConfig extends Config
{
    /**
     * Get configuration for entire configuration file.
     *
     * @return configuration for entire configuration file
     */
    public RootConfig getRoot();

    /**
     * Set the name of the default conflation policy.
     *
     * @param defaultPolicy name of the default conflation policy
     * @throws ConfigException on failure
     */
    public void setDefaultPolicy(String defaultPolicy) throws ConfigException;

    /**
     * Get the default conflation policy.
     *
     * @return default conflation policy
     */
    public ConflationPolicyConfig getDefaultPolicy();

    /**
     * Get list of current conflation policies.
     *
     * @return list of current conflation policies
     */
    public List<ConflationPolicyConfig> getPolicies();

    /**
     * Get conflation policy by name.
     *
     * @param name name of conflation policy
     *
     * @return conflation policy
     */
    public ConflationPolicyConfig getPolicy(String name);

    /**
     * Add a conflation policy.
     *
     * @param name name of conflation policy
     * @param mode conflation mode
     *
     * @return new or updated conflation policy
     * @throws ConfigException on failure
     */
    public ConflationPolicyConfig addPolicy(String name, ConflationPolicyConfig.Mode mode) throws ConfigException;

    /**
     * Add a conflation policy with a custom merger.
     *
     * @param name name of conflation policy
     * @param mode conflation mode
     * @param merger The message merger to use for custom conflation
     *
     * @return new or updated conflation policy
     * @throws ConfigException on failure
     */
    public ConflationPolicyConfig addPolicy(String name, ConflationPolicyConfig.Mode mode, MessageMerger merger) throws ConfigException;

    /**
     * Add a conflation policy for custom conflation.
     *
     * @param name name of the policy
     * @param mode conflation mode
     * @param messageMergerClass Class that implements a message merger. For custom conflation only.
     * @param mergerConfig configuration for the message merger. For custom conflation only.
     * @return new or updated conflation policy
     * @throws ConfigException on failure
     */
    public ConflationPolicyConfig addPolicy(String name, ConflationPolicyConfig.Mode mode, String messageMergerClass, String mergerConfig) throws ConfigException;

    /**
     * Add a conflation policy using matcher/merger objects.
     *
     * @param name name of conflation policy
     * @param mode conflation mode
     * @param matcher The message matcher
     * @param merger The message merger
     * @return new or updated conflation policy
     * @throws ConfigException on failure
     */
    public ConflationPolicyConfig addPolicy(String name, ConflationPolicyConfig.Mode mode,MessageMatcher matcher,MessageMerger merger) throws ConfigException;


    /**
     * Remove a conflation policy by name.
     *
     * @param name name of conflation policy
     *
     * @return removed policy, or null if no conflation policy with the specified
     * name exists
     */
    public ConflationPolicyConfig removePolicy(String name);

    /**
     * Remove all conflation policies.
     */
    public void removeAllPolicies();

    // TOPIC POLICIES
    
    /**
     * Get list of all current topic conflation policy mappings.
     *
     * @return list of all current topic conflation policy mappings
     */
    public List<TopicConflationPolicyConfig> getTopicPolicies();

    /**
     * Sets a policy (policy) for a path (topic)
     *
     * @param topic The topic to set the policy for
     * @param policy The policy to set
     *
     * @return The policy to topic mapping
     * @throws ConfigException on failure
     */
    public TopicConflationPolicyConfig setTopicPolicy(String topic,String policy) throws ConfigException;

    /**
     * Get the policy assigned to a path (path)
     *
     * @param path The path to check
     *
     * @return The policy to path mapping, if one can be found
     */
    public TopicConflationPolicyConfig getTopicPolicy(String path);

    /**
     * Gets the policy for the specified topic.
     *
     * @param topic The topic
     *
     * @return The policy, or null if there is no specific mapping for the topic
     */
    public ConflationPolicyConfig getPolicyForTopic(String topic);

    /**
     * Unsets the policy for the specified topic
     *
     * @param topic The topic
     *
     * @return The mapping unset
     */
    public TopicConflationPolicyConfig unsetTopicPolicy(String topic);
}
