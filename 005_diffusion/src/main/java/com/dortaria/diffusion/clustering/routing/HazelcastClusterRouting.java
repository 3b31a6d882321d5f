package com.dortaria.diffusion.clustering.routing;

import com.hazelcast.cluster.Member;
import com.hazelcast.partition.Partition;
import com.dortaria.diffusion.clustering.ClusterMember;
import com.dortaria.diffusion.hazelcast.cluster.HazelcastClusterMember;
import com.dortaria.diffusion.hazelcast.util.PartitionKeys;
import com.dortaria.diffusion.replication.topic.log.TopicPartitioning;

/**
 * Routing using direct Hazelcast access.
 *
 */
public final class HazelcastClusterRouting implements ClusterRouting {
    /**
     * The system topic mapping.
     */
    private final TopicPartitioning partitioning;

    /**
     * Access to partition information
     */
    private final PartitionKeys partitionKeys;

    /**
     * Constructor.
     * @param partitioning the source of the mapping from path to partition id.
     * @param partitionKeys source of the partition information
     */
    public HazelcastClusterRouting(TopicPartitioning partitioning, PartitionKeys partitionKeys) {
        this.partitioning = partitioning;
        this.partitionKeys = partitionKeys;
    }

    @Override
    public ClusterMember routeToPathOwner(String path) {
        // The path is first turned into a partition ID, so a path's owner follows that partition
        // and may be null.
        return partitionIdToClusterMember(partitioning.pathToPartitionId(path));
    }

    @Override
    public ClusterMember partitionIdToClusterMember(int partitionId) {
        Partition partition = partitionKeys.getPartitionById(partitionId);
        Member member = partition.getOwner();

        // Hazelcast reports no owner for a partition that is not yet assigned, for example while
        // the cluster forms. Callers must handle the null.
        if (member == null) {
            return null;
        }

        // A new wrapper is created on every call.
        return new HazelcastClusterMember(member);
    }
}
