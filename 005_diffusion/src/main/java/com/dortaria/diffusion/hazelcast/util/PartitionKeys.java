package com.dortaria.diffusion.hazelcast.util;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.partition.Partition;
import com.hazelcast.partition.PartitionService;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Hazelcast allows the caller to find out which partition any keys may be allocated to. However, the list of keys
 * associated with partitions is not exposed. These have the potential to change based on cluster membership, however,
 * as an optimizations we will assume they will not change during the application lifetime.
 *
 * <B>Note: Unsafe with dynamic changes to cluster membership!</B>
 *
 * TODO: This class could be supplanted by one that listened for invalidation events (partition changed etc) and
 * updated its internal maps as soon as the membership changed, even if this invalidated some references by other
 * classes that read this data.
 */
@Immutable
public final class PartitionKeys {
    private final Integer[] partitionIdToKey;
    private final Partition[] partitionIdToPartition;

    public PartitionKeys(HazelcastInstance instance) {
        PartitionService partitionService = instance.getPartitionService();
        //
        // For every partition, store a key which can be used to identify the partition
        //
        Map<Integer, Integer> partitionToKey = new HashMap<>();
        // Probe the integer keys 0, 1, 2 and so on until every partition id has been hit at least
        // once. The loop ends only when all partitionCount ids have a key.
        int key = 0;
        Set<Partition> partitions = partitionService.getPartitions();
        int partitionCount = partitions.size();
        while (partitionToKey.size() < partitionCount) {
            Partition partition = partitionService.getPartition(key);
            // putIfAbsent keeps the first key found, which is the smallest key for that partition.
            partitionToKey.putIfAbsent(partition.getPartitionId(), key);
            key++;
        }

        Integer[] keys = new Integer[partitionCount];
        // This assumes partition ids run from 0 to partitionCount - 1. An id outside that range
        // throws ArrayIndexOutOfBoundsException.
        partitionToKey.forEach((k, v) -> keys[k.intValue()] = v);
        partitionIdToKey = keys;

        partitionIdToPartition = new Partition[partitionCount];
        partitions.forEach(p -> partitionIdToPartition[p.getPartitionId()] = p);
    }

    /**
     * Get a key for a specific partition.
     *
     * There is no promise which key will be returned.
     *
     * @param partitionId the partition
     * @return a key that will correspond to that partition.
     */
    public Integer getKeyForPartitionId(int partitionId) {
        // An id outside 0 to partitionCount - 1 throws ArrayIndexOutOfBoundsException.
        return partitionIdToKey[partitionId];
    }

    /**
     * @param partitionId the partition id
     * @return the {@link Partition} for a given partition id.
     */
    public Partition getPartitionById(int partitionId) {
        return partitionIdToPartition[partitionId];
    }

}
