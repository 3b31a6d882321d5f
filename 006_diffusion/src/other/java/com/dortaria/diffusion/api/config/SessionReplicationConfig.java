package com.dortaria.diffusion.api.config;

/**
 * {@link SessionReplicationConfig} represents the root of the configuration tree for Diffusion(TM) session replication for High Availability features. This defines the parameters of session
 * persistence for Diffusion(TM).
 */
public interface SessionReplicationConfig extends Config {
    
    /**
     * Returns whether session replication is enabled on the diffusion server.
     * 
     * @return <code>true</code> if the session replication is enabled
     */
    public boolean isEnabled();
    
    /**
     * Sets whether session replication is enabled on the diffusion server.
     * 
     * @param enabled <code>true</code> if the session replication is enabled
     */
    public void setEnabled(boolean enabled);
    
    /**
     * Returns the replication configuration the session replication configuration belongs to.
     * 
     * @return the replication
     */
    public ReplicationConfig getReplication();
    
}
