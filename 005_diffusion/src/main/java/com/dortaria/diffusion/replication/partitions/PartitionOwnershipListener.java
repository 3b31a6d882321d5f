package com.dortaria.diffusion.replication.partitions;

import com.dortaria.diffusion.replication.topic.partitions.PartitionGeneration;

/**
 * Told when a partition is claimed, by this server or by a peer.
 */
public interface PartitionOwnershipListener {

    /**
     * This server has claimed a partition.
     *
     * @param notification the generation claimed.
     * @param recoverPartition recovers the partition's state.
     */
    void onPartitionClaimed(PartitionGeneration notification, RecoverPartition recoverPartition);

    /**
     * A peer has claimed a partition.
     *
     * @param notification the generation claimed.
     */
    void onPartitionClaimedByPeer(PartitionGeneration notification);
}
