package com.dortaria.diffusion.replication.topic.log;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.internal.util.HashUtil;

/**
 * Standard implementation of partitioning for inter node replication.
 */
public final class TopicPartitioningImpl implements TopicPartitioning {

    private final int partitionCount;

    /**
     * Constructor.
     *
     * @param hazelcast the {@link HazelcastInstance}
     */
    public TopicPartitioningImpl(HazelcastInstance hazelcast) {
        // The partition count is captured once. Paths map consistently only while it stays
        // unchanged.
        this.partitionCount = hazelcast.getPartitionService().getPartitions().size();
    }

    /**
     * Convert a path to a partition ID.
     *
     * @param topicPath the path
     * @return the partition ID
     */
    @Override
    public int pathToPartitionId(String topicPath) {
        // The index lies between 0 and partitionCount - 1, negative hash codes included, and equal
        // paths always give the same partition.
        return HashUtil.hashToIndex(topicPath.hashCode(), partitionCount);
    }
}
