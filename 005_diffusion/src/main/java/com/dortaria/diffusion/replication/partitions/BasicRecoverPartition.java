package com.dortaria.diffusion.replication.partitions;

import com.hazelcast.core.HazelcastInstanceNotActiveException;
import com.dortaria.diffusion.api.internal.topic.NotPartitionOwnerException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.replication.SerialisedObjectRestorer;
import com.dortaria.diffusion.replication.streams.outbound.ReplicationStreamBroadcaster;
import com.dortaria.diffusion.replication.topic.log.PartitionLogOperations;
import com.dortaria.diffusion.replication.topic.log.SerialisedObjects;
import com.dortaria.diffusion.replication.topic.partitions.PartitionEvent;
import com.dortaria.diffusion.replication.topic.partitions.PartitionGeneration;

import org.slf4j.Logger;

/**
 * {@link RecoverPartition} that provides a default implementation for
 * cluster configuration restoring.
 *
 */
public class BasicRecoverPartition implements RecoverPartition {
    private static final Logger LOG =
            I18nLogger.getLogger(BasicRecoverPartition.class);
    private final PartitionLogOperations partitionLogOperations;
    private final ReplicationStreamBroadcaster replicationStreams;
    private final SerialisedObjectRestorer serialisedObjectRestorer;

    /**
     * Constructor.
     *
     * @param partitionLogOperations partition log operations
     * @param replicationStreams     the replication streams
     * @param serialisedObjectRestorer the restorer for serialized objects
     */
    public BasicRecoverPartition(
            PartitionLogOperations partitionLogOperations,
            ReplicationStreamBroadcaster replicationStreams,
            SerialisedObjectRestorer serialisedObjectRestorer) {

        this.partitionLogOperations = partitionLogOperations;
        this.replicationStreams = replicationStreams;
        this.serialisedObjectRestorer = serialisedObjectRestorer;
    }

    /**
     * Whether a claimed partition should be recovered.
     * <p>
     * The default implementation processes only partition 0 (which contains
     * cluster-wide configuration).
     */
    protected boolean processPartition(int partition) {
        // Subclasses override this to recover more partitions. Any partition refused here is
        // returned unchanged with no events.
        return partition == 0;
    }

    /**
     * Recovers a claimed partition.
     * <p>
     * Recovers the serialized cluster configuration in partition 0.
     *
     * @throws NotPartitionOwnerException if ownership of the partition is
     *          lost before recovery is complete.
     */
    protected PartitionGeneration recoverPartition(
            final PartitionLogOperations partitionLogOperations,
            final PartitionGeneration notification)
            throws HazelcastInstanceNotActiveException,
            NotPartitionOwnerException {

        // Other partitions pass through this default untouched.
        if (notification.getPartition() == 0) {
            // Restore the configuration in partition 0
            SerialisedObjects serialisedObjects =
                    partitionLogOperations.tryGetOwnedSerialisedObjects(
                            notification);
            // A null result is treated as lost ownership. Throwing lets onPartitionClaimed skip
            // the PARTITION_RECOVERED event.
            if (serialisedObjects == null) {
                throw new NotPartitionOwnerException(
                        "Lost ownership of " + notification);
            }

            // The configuration is restored before the broadcast below, so listeners only hear of
            // recovery once it is applied.
            serialisedObjectRestorer.recoverFromCluster(
                    serialisedObjects.getAll());

            // Report that partition 0 has been recovered.
            replicationStreams.broadcastPartitionEvent(new PartitionEvent(
                    PartitionEvent.Type.PARTITION_0_CONFIGURATION_RECOVERED,
                    notification));
        }

        return notification;
    }

    /**
     * This is final so the event order stays fixed: PARTITION_GAINED, then recovery, then
     * PARTITION_RECOVERED carrying the notification that recoverPartition returned.
     */
    @Override
    public final PartitionGeneration onPartitionClaimed(
            PartitionGeneration notification) {

        if (processPartition(notification.getPartition())) {

            LOG.trace("Recovering partition {}", notification);

            // This is sent before recovery starts. If recovery then loses ownership or the
            // instance goes inactive, no PARTITION_RECOVERED follows.
            replicationStreams.broadcastPartitionEvent(new PartitionEvent(
                    PartitionEvent.Type.PARTITION_GAINED,
                    notification));

            try {
                final PartitionGeneration updatedNotification = recoverPartition(
                        partitionLogOperations,
                        notification);

                LOG.trace(
                        "Recovery of partition {} complete",
                        notification);

                replicationStreams.broadcastPartitionEvent(new PartitionEvent(
                        PartitionEvent.Type.PARTITION_RECOVERED,
                        updatedNotification));

                return updatedNotification;
            }
            catch (NotPartitionOwnerException e) {
                // The partition was lost while it was being recovered.
                LOG.trace(
                        "Lost partition ownership while recovering {}",
                        notification,
                        e);
            }
            catch (HazelcastInstanceNotActiveException e) {
                // Stop recovering partitions as we are no longer in the cluster.
                LOG.trace(
                        "Attempted to recover partition {} after leaving the cluster",
                        notification);
            }
        }

        // This is reached for skipped partitions and after either caught exception. The original
        // notification comes back and no recovery event is sent.
        return notification;
    }
}
