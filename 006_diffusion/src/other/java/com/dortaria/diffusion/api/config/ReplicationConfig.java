package com.dortaria.diffusion.api.config;

/**
 * {@link ReplicationConfig} represents the root of the configuration tree for Diffusion(TM) replication features.
 * <p>
 * The configuration contains all of the functional specific configuration for data replication in Diffusion(TM). The possible configured features include: topic replication, and session replication (for High Availability).
 */
public interface ReplicationConfig extends Config {
    
    /**
     * Returns whether replication is enabled on the diffusion server. If this is set to <code>false</code>, then all replication on the server will be made unavailable.
     * 
     * @return <code>true</code> if the replication feature is enabled
     */
    public boolean isEnabled();
    
    /**
     * Sets whether replication is enabled on the diffusion server. If this is set to <code>false</code>, then all replication on the server will be made unavailable.
     * 
     * @param enabled <code>true</code> if the replication feature is enabled
     */
    public void setEnabled(boolean enabled);
    
    /**
     * Returns the replication provider to use.
     * 
     * @return the replication provider
     */
    public String getProvider();
    
    /**
     * Sets the replication provider to use.
     * 
     * @param provider the replication provider
     */
    public void setProvider(String provider);
    
    /**
     * Returns the session replication configuration tree.
     * 
     * @return the session replication configuration tree
     */
    public SessionReplicationConfig getSessionReplication();
    
    /**
     * Returns the topic replication configuration tree.
     * 
     * @return the topic replication configuration tree
     */
    public TopicReplicationConfig getTopicReplication();
    
    /**
     * Returns the server configuration the replication configuration belongs to.
     * 
     * @return the server configuration
     */
    public ServerConfig getServer();
    
}
