package com.dortaria.diffusion.replication.topic.log;

import com.hazelcast.map.EntryProcessor;
import com.dortaria.diffusion.persistence.PersistenceRecords;
import com.dortaria.diffusion.replication.partitions.ClaimPartition;
import com.dortaria.diffusion.replication.partitions.ClaimPartitionResult;
import com.dortaria.diffusion.replication.topic.partitions.PartitionGeneration;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;

import java.util.concurrent.CompletionStage;

/**
 * Operations on partitions and partition logs for a node.
 */
public interface PartitionLogOperations {

    /**
     * The Hazelcast map name used for the partition log store.
     */
    String PARTITION_LOG_MAP = "df.hz.partitionlogs";

    /**
     * Claim a partition.
     *
     * @param partitionId the partition identifier
     * @param claiming the partition generation progress
     * @return {@link ClaimPartitionResult}
     */
    CompletionStage<ClaimPartitionResult> claimPartition(int partitionId, ClaimPartition claiming);

    /**
     * Synchronously append to a partition.
     * @param partitionId the partition identifier
     * @param processor an {@link EntryProcessor} that appends to a {@link PartitionLog}
     * @return {@link PartitionLog.AppendResult}
     */
    PartitionLog.AppendResult append(int partitionId,
            EntryProcessor<Integer, PartitionLog, PartitionLog.AppendResult> processor);

    /**
     * Asynchronously append to a partition.
     * @param partitionId the partition identifier
     * @param processor an {@link EntryProcessor} that appends to a {@link PartitionLog}
     * @return a {@link CompletionStage} that returns an {@link PartitionLog.AppendResult}
     */
    CompletionStage<PartitionLog.AppendResult> appendAsync(int partitionId,
            EntryProcessor<Integer, PartitionLog, PartitionLog.AppendResult> processor);

    /**
     * Get all serialised objects for the given partition and generation.
     *
     * @param partitionGeneration partition identifier and generation
     * @return a {@link SerialisedObjects}
     */
    SerialisedObjects tryGetOwnedSerialisedObjects(PartitionGeneration partitionGeneration);

    /**
     * Get all records for the given partition and generation.
     *
     * @param partitionGeneration partition identifier and generation
     * @return a {@link PersistenceRecords}
     */
    PersistenceRecords tryGetOwnedPartitionRecords(PartitionGeneration partitionGeneration);

    /**
     * @param partitionId the partition identifier for the path
     * @param path the topic path
     * @param parameters range query parameters
     * @return a future that produces the range query result items
     */
    CompletionStage<RangeQueryResult> rangeQuery(int partitionId, String path, RangeQueryParameters parameters);

    /**
     * Reclaim all partitions that are in the {@code merging} state.
     */
    void reclaimAllMergingPartitionLogs();
}
