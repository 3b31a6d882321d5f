package com.dortaria.diffusion.replication.partitions;

import com.dortaria.diffusion.comms.connector.ReadinessConditions;
import com.dortaria.diffusion.replication.topic.partitions.PartitionGeneration;

/**
 * Implementation of {@link PartitionReadyTracker} that waits just for the
 * recovery of cluster configuration.
 *
 */
public final class Partition0Ready implements PartitionReadyTracker  {

    private final ReadinessConditions readiness;

    /**
     * Constructor.
     *
     * @param readiness the condition to report when cluster configuration has
     *                  been recovered
     */
    public Partition0Ready(ReadinessConditions readiness) {
        this.readiness = readiness;
    }


    @Override
    public void onPartition0ConfigurationRecovered() {
        // Only configuration restore is reported. replicatedTopicsRestored is never completed by
        // this tracker.
        readiness.clusterConfigurationRestored().complete();
    }

    @Override
    public void onPartitionRecovered(
            PartitionGeneration partitionGeneration) {
        // ignored - only care about partition 0
    }
}
