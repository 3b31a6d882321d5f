package com.dortaria.diffusion.replication.partitions;

import com.dortaria.diffusion.replication.streams.ReplicationSession;

/**
 * A {@link PartitionClaimer} that can also take over the partitions of a
 * cluster peer whose replication session has been lost.
 */
public interface ReplicationSessionPartitionClaimer extends PartitionClaimer {

    /**
     * Tries to claim every partition owned by the lost peer.
     *
     * @param lostPeer the replication session of the peer that has been lost
     */
    void tryClaimLostPeersPartitions(ReplicationSession lostPeer);
}
