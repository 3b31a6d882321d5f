package com.dortaria.diffusion.replication;

/**
 * Interface used to allow a TopicReplicationService instance to request
 * a snapshot from the owning server.
 *
 */
public interface SnapshotRequestHandler {

    /**
     * Trigger a snapshot to be provided via the topic replication service.
     *
     * @param topicName the topic to generate a snapshot of.
     */
    void triggerSnapshot(String topicName);
}
