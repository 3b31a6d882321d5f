package com.dortaria.diffusion.api.config;

import java.util.Set;

/**
 * {@link TopicReplicationConfig} represents the root of the configuration tree for Diffusion(TM) topic replication. This defines the parameters of replication for Diffusion(TM).
 */
public interface TopicReplicationConfig extends Config {
    
    /**
     * Returns whether topic replication is enabled on the diffusion server.
     * 
     * @return <code>true</code> if the topic replication is enabled
     */
    public boolean isEnabled();
    
    /**
     * Sets whether topic replication is enabled on the diffusion server.
     * 
     * @param enabled <code>true</code> if the topic replication is enabled
     */
    public void setEnabled(boolean enabled);
    
    /**
     * Returns the set of topic path to identify the area of the topic tree to replicate.
     * 
     * @return the topic paths
     */
    public Set<String> getTopicPaths();
    
    /**
     * Sets the set of topic path to identify the area of the topic tree to replicate.
     * 
     * @param topicSelectors the topic paths
     */
    public void setTopicSelectors(Set<String> topicSelectors);
    
    /**
     * Returns the replication configuration the topic replication configuration belongs to.
     * 
     * @return the replication
     */
    public ReplicationConfig getReplication();
    
}
