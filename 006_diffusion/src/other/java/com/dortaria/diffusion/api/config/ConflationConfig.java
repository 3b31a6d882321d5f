package com.dortaria.diffusion.api.config;

import com.dortaria.diffusion.api.conflation.MessageMatcher;
import com.dortaria.diffusion.api.conflation.MessageMerger;

import java.util.List;

/**
 * Interface through which the Conflation configuration may be examined and
 * modified.
 */
public interface ConflationConfig extends Config {

    /**
     * Get the configuration root.
     */
    @Deprecated
    RootConfig getRoot();

    /**
     * Sets the default conflation policy (stored by name) for ClientSession
     * throttling and overloading scenarios. A default conflation policy would
     * be used when throttling a ClientSession publishing to overloaded
     * subscribers. This policy must have already been defined. If the specified
     * conflation policy name does not exist, a ConfigException is thrown.
     *
     * @param name The name of the conflation policy.
     */
    void setDefaultPolicy(String name) throws ConfigException;

    /**
     * Gets the default conflation policy for ClientSession throttling and
     * overloading scenarios. A default conflation policy would be used when
     * throttling a ClientSession publishing to overloaded subscribers.
     *
     * @return The default conflation policy.
     */
    ConflationPolicyConfig getDefaultPolicy();

    /**
     * Gets a list of all the configured conflation policies.
     *
     * @return An immutable list of configured conflation policies.
     */
    List<ConflationPolicyConfig> getPolicies();

    /**
     * Gets configuration for the conflation policy associated with the provided
     * name.
     *
     * @param name The name of the conflation policy to return.
     * @return The conflation policy specific config, or null if no policy has
     *         been defined for the name provided.
     */
    ConflationPolicyConfig getPolicy(String name);

    /**
     * Adds a conflation policy with the specified name and conflation mode.
     *
     * @param name The name of the conflation policy.
     * @param mode The mode of the conflation policy, replacing or appending.
     * @return The new conflation policy specific config.
     */
    ConflationPolicyConfig addPolicy(String name, ConflationPolicyConfig.Mode mode)
        throws ConfigException;

    /**
     * Adds a conflation policy with the specified name and conflation mode and
     * use the provided merger callback.
     *
     * Typical usage of APPEND should not supply a Merger. The Mode of REPLACE
     * requires a merger. A ConfigException will be thrown if a Merger is
     * supplied in with an APPEND mode.
     *
     * @param name The name of the conflation policy.
     * @param mode The mode of the conflation policy, replacing or appending.
     * @param merger The merger of the conflation policy, replacing earlier messages.
     * @return The new conflation policy specific config.
     */
    ConflationPolicyConfig addPolicy(String name, ConflationPolicyConfig.Mode mode, MessageMerger merger)
        throws ConfigException;

    /**
     * Adds a conflation policy with the specified name and conflation mode and
     * use the provided class names for the callbacks.
     *
     * Typical usage of APPEND should not supply a Merger. The Mode of REPLACE
     * requires both a merger and matcher. A ConfigException will be thrown if a Merger is
     * supplied in with an APPEND mode.
     *
     * Both the matcher and merger classes will be available from a class loader. A ConfigException will
     * be thrown if either is not available.
     *
     * @param name The name of the conflation policy.
     * @param mode The mode of the conflation policy, replacing or appending.
     * @param matcherClass The name of the class to instantiate for the message matcher.
     * @param mergerClass The name of the class to instantiate for the message merger.
     * @return The new conflation policy specific config.
     */
    ConflationPolicyConfig addPolicy(
        String name,
        ConflationPolicyConfig.Mode mode,
        String matcherClass,
        String mergerClass)
        throws ConfigException;

    /**
     * Adds a conflation policy with the specified name and conflation mode and
     * use the provided callback implementations.
     *
     * Typical usage of APPEND should not supply a Merger. The Mode of REPLACE
     * requires both a merger and matcher. A ConfigException will be thrown if a Merger is
     * supplied in with an APPEND mode.
     *
     * An instance of a Matcher or a Merger will not be used so its type will be
     * checked but not its state. Constraints on the call backs being available
     * following a reboot will not be checked.
     *
     * @param name The name of the conflation policy.
     * @param mode The mode of the conflation policy, replacing or appending.
     * @param matcher The instance of the implementation of theMatcher interface to use.
     * @param merger The instance of the implementation of the Merger interface to use.
     * @return The new conflation policy specific config.
     */
    ConflationPolicyConfig addPolicy(
        String name,
        ConflationPolicyConfig.Mode mode,
        MessageMatcher matcher,
        MessageMerger merger)
        throws ConfigException;

    /**
     * Removes an existing conflation policy for the specified name.
     *
     * @param name The name of the conflation policy.
     * @return The conflation policy specific config that has been removed or
     *         null if no policy has been defined for the given name.
     */
    ConflationPolicyConfig removePolicy(String name);

    /**
     * Removes all the conflation policies.
     */
    void removeAllPolicies();

    /**
     * Gets a list of all the configured conflation policies that have been
     * specified for specific topics or topic filters.
     *
     * @return A list of conflation policies that have been specified for
     *         specific topics or topic filters.
     */
    List<TopicConflationPolicyConfig> getTopicPolicies();

    /**
     * Sets the conflation policy to be used for the given topic, topic
     * selector, or topic filter. Throws a ConfigException if the named
     * policy is not defined or if active TopicSelectors exist.
     *
     * A wild card '*' at the end of a topic will be interpreted as a filter.
     * All other matches will be interpreted as topic or topic selector matches.
     *
     * A TopicConflationPolicyConfig may change matches to TopicSelector
     * or the reverse. A TopicConflationPolicyConfig replaces the current match.
     *
     * @param topic The full topic path name or a topic filter.
     * @param name The name of the conflation policy.
     * @return The updated policy for applying the conflation policy to the
     *         chosen topics.
     */
    TopicConflationPolicyConfig setTopicPolicy(String topic, String name)
        throws ConfigException;

    /**
     * Gets the conflation policy used for the given topic, topic filter, or a
     * selector.
     *
     * @param topic The topic path name or a topic filter.
     * @return The topic conflation config for the given topic or null if that
     *         topic or topic filter does not have a conflation policy specified
     *         for it.
     */
    TopicConflationPolicyConfig getTopicPolicy(String topic);

    /**
     * Gets the conflation policy used for the given topic, topic filter, or a
     * selector.
     *
     * @param topic The topic path name or a topic filter.
     * @return The conflation policy for the given topic or null if that
     *         topic or topic filter does not have a conflation policy specified
     *         for it.
     */
    ConflationPolicyConfig getPolicyForTopic(String topic);

    /**
     * Removes the conflation policy specified for the given topic or topic
     * filter. Throws a ConfigException if active TopicSelectors exist.
     *
     * @param topic The topic path name or a topic filter.
     * @return The removed topic conflation config for the given topic, or null
     *         if that topic or topic filter did not have a conflation policy
     *         specified for it.
     */
    TopicConflationPolicyConfig unsetTopicPolicy(String topic);
}
