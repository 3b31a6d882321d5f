package com.dortaria.diffusion.replication.partitions;

import com.dortaria.diffusion.replication.topic.partitions.PartitionGeneration;

/**
 * Recovers the state held in a partition once this server has claimed it.
 */
public interface RecoverPartition {

    /**
     * Recovers a partition that this server has claimed.
     *
     * @param notification the generation claimed.
     * @return the generation after recovery.
     */
    PartitionGeneration onPartitionClaimed(PartitionGeneration notification);
}
