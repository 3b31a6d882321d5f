package com.dortaria.diffusion.replication;

/**
 * Provides the replication service components needed.
 */
public interface ReplicationProvider {

    /**
     * Get hold of the topic replication service instance.
     * @return The TopicReplicationService.
     */
    TopicReplicationService getTopicReplicationService();

    /**
     * Get hold of the session replication service instance.
     * @return the SessionReplicationService
     */
    SessionReplicationService getSessionReplicationService();

    /**
     * Get hold of the master service instance.
     * @return the MasterService.
     */
    MasterService getMasterService();

    /**
     * Triggers the provider to gracefully shutdown any resources.
     */
    void shutdown();

}
