/*
 * Routes partition operations to a single Hazelcast map of partition logs, translating each
 * partition ID into the map key that PartitionKeys gives for it. Every operation is an entry
 * processor, run either synchronously with executeOnKey or asynchronously with submitToKey.
 * Appends that report an update compare-and-set failure trigger a fresh claim of the partition
 * through the supplied claimer, on both the synchronous and the asynchronous path.
 */
package com.dortaria.diffusion.replication.topic.log;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.EntryProcessor;
import com.hazelcast.map.IMap;
import com.dortaria.diffusion.hazelcast.util.PartitionKeys;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.persistence.PersistenceRecords;
import com.dortaria.diffusion.replication.partitions.ClaimPartition;
import com.dortaria.diffusion.replication.partitions.ClaimPartitionResult;
import com.dortaria.diffusion.replication.partitions.PartitionClaimer;
import com.dortaria.diffusion.replication.topic.partitions.PartitionGeneration;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;

import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Operations on partitions and partition logs for a node.
 */
@Immutable
public final class PartitionLogOperationsImpl implements PartitionLogOperations {

    private static final Logger LOG = I18nLogger.getLogger(PartitionLogOperationsImpl.class);

    private final PartitionKeys partitionKeys;
    private final IMap<Integer, PartitionLog> logMap;
    /**
     * The supplier is called on each CAS failure rather than being stored as a claimer, so the
     * claimer is resolved only when it is needed.
     */
    private final PartitionClaimer.PartitionClaimerSupplier partitionClaimerSupplier;

    /**
     * Constructor.
     *
     * @param hazelcast {@link HazelcastInstance}
     * @param partitionKeys {@link PartitionKeys}
     * @param partitionClaimerSupplier {@link PartitionClaimer.PartitionClaimerSupplier}
     */
    public PartitionLogOperationsImpl(
            HazelcastInstance hazelcast,
            PartitionKeys partitionKeys,
            PartitionClaimer.PartitionClaimerSupplier partitionClaimerSupplier) {
        this.partitionKeys = partitionKeys;
        this.partitionClaimerSupplier = partitionClaimerSupplier;
        logMap = hazelcast.getMap(PARTITION_LOG_MAP);
    }

    private <R extends Object> R executeOnPartition(int partitionId,
            EntryProcessor<Integer, PartitionLog, R> entryProcessor) {
        return logMap.executeOnKey(toPartitionKey(partitionId), entryProcessor);
    }

    private <R extends Object> CompletionStage<R> submitToPartition(int partitionId,
            EntryProcessor<Integer, PartitionLog, R> entryProcessor) {
        return logMap.submitToKey(toPartitionKey(partitionId), entryProcessor);
    }

    /**
     * Map keys come from PartitionKeys rather than from the partition ID itself, so every
     * operation must go through this translation to reach the right entry.
     */
    private Integer toPartitionKey(int partitionId) {
        return partitionKeys.getKeyForPartitionId(partitionId);
    }

    private void handleUpdateCASFailure(int partitionId, PartitionLog.AppendResult result) {
        // Only UPDATE_CAS_FAILURE triggers a claim; any other result passes through untouched.
        if (result == PartitionLog.AppendResult.UPDATE_CAS_FAILURE) {
            LOG.debug("UPDATE_CAS_FAILURE for partition {}", partitionId);
            partitionClaimerSupplier.get().claimPartition(partitionId);
        }
    }

    @Override
    public CompletionStage<ClaimPartitionResult> claimPartition(int partitionId, ClaimPartition claiming) {
        // The claim object is itself the entry processor, so claiming runs asynchronously against
        // the partition's log entry.
        return submitToPartition(partitionId, claiming);
    }

    @Override
    public PartitionLog.AppendResult append(int partitionId,
            EntryProcessor<Integer, PartitionLog, PartitionLog.AppendResult> processor) {
        // The CAS check runs before returning, so the claim is requested on the caller's thread
        // before the caller sees the result.
        final PartitionLog.AppendResult result = executeOnPartition(partitionId, processor);
        handleUpdateCASFailure(partitionId, result);
        return result;
    }

    @Override
    public CompletionStage<PartitionLog.AppendResult> appendAsync(int partitionId,
            EntryProcessor<Integer, PartitionLog, PartitionLog.AppendResult> processor) {
        final CompletionStage<PartitionLog.AppendResult> result = submitToPartition(partitionId, processor);

        // The CAS check is chained onto the stage to run on another thread. The caller receives
        // the original stage, not this derived one, so its completion does not wait for the claim
        // request.
        result.thenAcceptAsync(r -> handleUpdateCASFailure(partitionId, r));

        return result;
    }

    @Override
    public SerialisedObjects tryGetOwnedSerialisedObjects(PartitionGeneration pg) {
        return executeOnPartition(pg.getPartition(), new TryGetOwnedSerialisedObjects(pg.getGeneration()));
    }

    @Override
    public PersistenceRecords tryGetOwnedPartitionRecords(PartitionGeneration pg) {
        return executeOnPartition(pg.getPartition(), new TryGetOwnedPartitionRecords(pg.getGeneration()));
    }

    @Override
    public CompletionStage<RangeQueryResult> rangeQuery(int partition, String path, RangeQueryParameters parameters) {
        return submitToPartition(partition, new RangeQueryProcessor(path, parameters));
    }

    @Override
    public void reclaimAllMergingPartitionLogs() {
        // Submits the reclaim processor for every key currently in the map. The returned stage is
        // not used, so this method returns without waiting for any reclaim to run.
        logMap.submitToKeys(logMap.keySet(), new ReclaimMergingPartition());
    }
}
