package com.dortaria.diffusion.replication.partitions;

import com.dortaria.diffusion.replication.topic.partitions.PartitionGeneration;

/**
 * Tracks the recovery of partitions to report when the server is ready.
 */
public interface PartitionReadyTracker {

    /**
     * The cluster configuration held in partition 0 has been recovered.
     */
    void onPartition0ConfigurationRecovered();

    /**
     * A partition has been recovered.
     *
     * @param partitionGeneration the generation recovered.
     */
    void onPartitionRecovered(PartitionGeneration partitionGeneration);
}
