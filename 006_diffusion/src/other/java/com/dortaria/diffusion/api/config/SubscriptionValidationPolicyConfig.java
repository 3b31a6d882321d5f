package com.dortaria.diffusion.api.config;

import java.util.List;

/**
 * {@link SubscriptionValidationPolicyConfig} represents a subscription validation policy for diffusion.
 */
public interface SubscriptionValidationPolicyConfig extends ValidationPolicyConfig {
    
    /**
     * Returns the parent publisher.
     * 
     * @return the publisher
     */
    @Deprecated
    public PublisherConfig getPublisher();
    
    /**
     * Sets whether children topics are validated.
     * 
     * @param validateChildren set true to validate children
     */
    public void setValidateChildren(boolean validateChildren);
    
    /**
     * Indicates whether children topics are validated.
     * 
     * @return <code>true</code> if children topics are validated
     */
    public boolean isValidatingChildren();
    
    /**
     * Adds a topic path to the validation topics.
     * 
     * @param topic the topic path
     * 
     * @return <code>true</code> if the path is valid
     * 
     * @throws ConfigException
     */
    public boolean addTopic(String topic) throws ConfigException;
    
    /**
     * Returns a list of valid topic paths.
     * 
     * @return the list of valid topic paths
     */
    public List<String> getTopics();
    
    /**
     * Removes a topic path from the validation topics.
     * 
     * @param topic the topic path to remove
     * 
     * @return <code>true</code> if the remove is valid
     */
    public boolean removeTopic(String topic);
    
    /**
     * Removes all validation topic paths.
     */
    public void removeAllTopics();
    
    /**
     * Indicates whether the policy applies to the specified topic.
     * 
     * @param topic the topic
     * 
     * @return <code>true</code> if the policy applies to the topic
     */
    public boolean appliesToTopic(String topic);
    
}
