package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ConflationConfig;
import com.dortaria.diffusion.api.config.ConflationPolicyConfig;
import com.dortaria.diffusion.api.config.TopicConflationPolicyConfig;
import com.dortaria.diffusion.api.topic.TopicInvalidException;
import com.dortaria.diffusion.api.topic.TopicSelector;

/**
 * An implementation of the Topic Conflation policy definition configuration.
 *
 */
public class TopicConflationPolicyConfigImpl extends ConfigImpl implements TopicConflationPolicyConfig {
    private final ConflationConfig theOwner;
    private final TopicSelector theTopicSelector;
    private final ConflationPolicyConfig thePolicy;

    /**
     * Constructor.
     *
     * @param owner
     *            the conflation configuration
     * @param topic
     *            the topic selector expression
     * @param policy
     *            the name of the conflation policy
     * @exception ConfigException
     *                if the selector or policy name is invalid
     */
    public TopicConflationPolicyConfigImpl(
        final ConflationConfig owner, final String topic, final String policy)
        throws ConfigException {
        theOwner = owner;
        // The selector is parsed once here. An invalid expression becomes a ConfigException.
        try {
            theTopicSelector = TopicSelector.parse(topic);
        }
        catch (final TopicInvalidException ex) {
            throw new ConfigException("Invalid topic selector " + topic);
        }
        // The policy must already be defined on the owning conflation configuration and is looked
        // up by trimmed name. An unknown name fails construction. This object holds the policy
        // object, not the name.
        thePolicy = owner.getPolicy(checkAndTrim("Topic policy", policy));
        if (thePolicy == null) {
            throw new ConfigException("Invalid policy name " + policy);
        }
    }

    @Override
    public ConflationConfig getConflation() {
        return theOwner;
    }

    @Override
    public TopicSelector getTopicSelector() {
        return theTopicSelector;
    }

    @Override
    public ConflationPolicyConfig getPolicy() {
        return thePolicy;
    }

}
