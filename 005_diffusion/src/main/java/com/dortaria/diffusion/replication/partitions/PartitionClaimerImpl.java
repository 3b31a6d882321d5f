/*
 * Claims partitions for this node by running a ClaimPartition through the partition logs. A
 * successful claim is recorded in PartitionOwners and then published on the shared generation
 * topic. There are two entry points: claimPartition claims one partition from its current
 * generation, and tryClaimLostPeersPartitions claims every partition a lost replication session
 * owned. A null result or a failure is retried only while the partition's generation still equals
 * the one captured when the claim began. The constructor also registers onClaimed as the
 * ReclaimMergingPartition.Reclaimer in the Hazelcast user context, so merge reclaims take the same
 * record-and-publish path.
 */
package com.dortaria.diffusion.replication.partitions;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceNotActiveException;
import com.hazelcast.topic.ITopic;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.persistence.PersistenceCompacterFactory;
import com.dortaria.diffusion.replication.streams.ReplicationSession;
import com.dortaria.diffusion.replication.topic.log.CompactionFailureHandler;
import com.dortaria.diffusion.replication.topic.log.PartitionLogOperations;
import com.dortaria.diffusion.replication.topic.log.ReclaimMergingPartition;
import com.dortaria.diffusion.replication.topic.partitions.PartitionGeneration;
import com.dortaria.diffusion.utils.ExceptionUtils;

import org.slf4j.Logger;

/**
 * Claims partitions through the partition logs and publishes the new
 * generations to the cluster.
 */
public final class PartitionClaimerImpl implements ReplicationSessionPartitionClaimer {

    private static final Logger LOG = I18nLogger.getLogger(PartitionClaimerImpl.class);

    private final PersistenceCompacterFactory compacterFactory;
    private final RecoverPartition recoverPartition;
    private final CompactionFailureHandler compactionFailureHandler;
    private final PartitionOwners partitionOwners;
    private final ITopic<PartitionGeneration> generationTopic;
    private final PartitionLogOperations partitionLogOperations;
    /**
     * Read from the local member's "diffusion.id" attribute and passed into every ClaimPartition
     * that makeClaim builds.
     */
    private final String localId;

    public PartitionClaimerImpl(
        HazelcastInstance hazelcast,
        PersistenceCompacterFactory compacterFactory,
        RecoverPartition recoverPartition,
        CompactionFailureHandler compactionFailureHandler,
        PartitionOwners partitionOwners,
        PartitionLogOperations partitionLogOperations) {
        this.compacterFactory = compacterFactory;
        this.recoverPartition = recoverPartition;
        this.compactionFailureHandler = compactionFailureHandler;
        this.partitionOwners = partitionOwners;
        // Same name as PartitionMigrationWatcher.GENERATION_TOPIC, whose listener forwards each
        // published generation to onPartitionClaimedByPeer, so the two strings must stay equal.
        this.generationTopic = hazelcast.getTopic("df.hz.newgeneration");
        this.partitionLogOperations = partitionLogOperations;
        this.localId = hazelcast.getCluster().getLocalMember().getAttribute("diffusion.id");

        // Register this claimer so that merging partitions can be reclaimed
        hazelcast
            .getUserContext().put(ReclaimMergingPartition.Reclaimer.class.getName(), (ReclaimMergingPartition.Reclaimer) this::onClaimed);
    }

    @Override
    public void tryClaimLostPeersPartitions(ReplicationSession lostPeer) {
        // Each partition recorded for the lost peer is claimed, using the generation recorded for
        // it as the baseline.
        partitionOwners.forAllPartitionsOwnedByReplicationStream(lostPeer,
            generation -> makeClaim(generation.getPartition(), generation.getGeneration()));
    }

    private void makeClaim(int partitionId, int originalGenerationId) {
        LOG.trace("makeClaim " + partitionId);

        // A new ClaimPartition is built for every attempt, and each carries the same original
        // generation, so retries compare against an unchanged baseline.
        ClaimPartition claimPartition =
            new ClaimPartition(localId, compacterFactory, compactionFailureHandler, originalGenerationId);

        try {
            partitionLogOperations
                .claimPartition(partitionId, claimPartition)
                .thenAccept(result -> {
                    // A null result means the log did not grant the claim, so it goes to the
                    // guarded retry and not to onClaimed.
                    if (result == null) {
                        LOG.trace("Failed to claim partition {}", partitionId);
                        maybeRetryClaim(partitionId, originalGenerationId);
                    } else {
                        onClaimed(partitionId, result);
                    }
                })
                .exceptionally(t -> {
                    // A failure caused by the instance shutting down ends the chain quietly; any
                    // other failure is logged and goes to the guarded retry. The null return only
                    // satisfies exceptionally's Void result.
                    if (!ExceptionUtils.causeIs(t, HazelcastInstanceNotActiveException.class)) {
                        LOG.info("CLUSTERING_FAILED_TO_CLAIM_PARTITION", partitionId, t);
                        maybeRetryClaim(partitionId, originalGenerationId);
                    }
                    return null;
                });
        } catch (HazelcastInstanceNotActiveException hinae) {
            LOG.trace("Failed to claim partition {}. Server shutting down.", partitionId, hinae);
        }
    }

    /**
     * For example, a claim started at generation 4 is retried if the partition is still at
     * generation 4. If it has moved to 5, the retry stops.
     */
    private void maybeRetryClaim(int partitionId, int originalGenerationId) {
        partitionOwners.forPartition(partitionId, (generation, owned) -> {
            // Only reattempt if the generation is unchanged.
            if (originalGenerationId == generation.getGeneration()) {
                makeClaim(partitionId, originalGenerationId);
            }
            return null;
        });
    }

    @Override
    public void claimPartition(int partitionId) {
        // The currently recorded generation becomes the baseline that later retries compare
        // against.
        partitionOwners.forPartition(partitionId, (generation, owned) -> {
            makeClaim(partitionId, generation.getGeneration());
            return null;
        });
    }

    private void onClaimed(int partitionId, ClaimPartitionResult result) {
        // Built from the claim's new generation and its file-recovery-complete flag.
        final PartitionGeneration notification = new PartitionGeneration(partitionId, result.getNewGeneration(), result.isFileRecoveryComplete());

        LOG.trace("Claimed partition: {}", notification);
        // Local ownership is updated before publishing, so the local owner table already holds
        // this generation when topic listeners, this node included, receive it.
        partitionOwners.onPartitionClaimed(notification, recoverPartition);

        // Tell cluster generation has changed
        generationTopic.publish(notification);
    }

}
