package com.dortaria.diffusion.replication.topic.log;

/**
 * Partitioning for inter node replication.
 */
public interface TopicPartitioning {

    /**
     * Convert a path to a partition ID.
     *
     * @param path the path
     * @return the partition ID
     */
    int pathToPartitionId(String path);
}
