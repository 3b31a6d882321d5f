package com.dortaria.diffusion.replication.topic.partitions;

import com.dortaria.diffusion.api.internal.topic.NotPartitionOwnerException;
import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.PersistenceRecords;
import com.dortaria.diffusion.persistence.PersistenceRestorer;
import com.dortaria.diffusion.persistence.PersistenceRestorerFactory;
import com.dortaria.diffusion.persistence.restore.PersistenceRestorerImpl;
import com.dortaria.diffusion.replication.SerialisedObjectRestorer;
import com.dortaria.diffusion.replication.partitions.BasicRecoverPartition;
import com.dortaria.diffusion.replication.streams.outbound.ReplicationStreamBroadcaster;
import com.dortaria.diffusion.replication.topic.ClusterTopicSpecifications;
import com.dortaria.diffusion.replication.topic.InMemoryPersistenceIterator;
import com.dortaria.diffusion.replication.topic.log.PartitionLogOperations;
import com.dortaria.diffusion.topic.ReplicationTopicServices;

import java.util.List;

import org.slf4j.Logger;

/**
 * Recover partitions by replaying the owned partition's persistence records.
 */
public final class TopicReplicationRecoverPartition extends BasicRecoverPartition {

    private static final Logger LOG =
            I18nLogger.getLogger(TopicReplicationRecoverPartition.class);

    private final PersistenceRestorerFactory restorerFactory;
    private final ReplicationTopicServices topicServices;
    private final ClusterTopicSpecifications topicSpecifications;

    /**
     * Constructor.
     *
     * @param partitionLogOperations the partition log operations, etc.
     * @param replicationStreams for publishing replication stream
     *                                            data.
     * @param topicServices the topic services for publishing back to
     *                      Diffusion.
     * @param topicSpecifications for storing the topic specifications.
     * @param serialisedObjectRestorer to restore partition serialised objects
     */
    public TopicReplicationRecoverPartition(
        final PartitionLogOperations partitionLogOperations,
        final ReplicationStreamBroadcaster replicationStreams,
        final ReplicationTopicServices topicServices,
        final ClusterTopicSpecifications topicSpecifications,
        final SerialisedObjectRestorer serialisedObjectRestorer) {

        // Defaults the restorer factory to PersistenceRestorerImpl's constructor; the
        // package-private constructor lets another factory be given.
        this(
            partitionLogOperations,
            replicationStreams,
            topicServices,
            PersistenceRestorerImpl::new,
            topicSpecifications,
            serialisedObjectRestorer);
    }

    /**
     * Constructor for specifying the {@code PersistenceRestorerFactory}.
     *
     * @param partitionLogOperations the partition log operations, etc.
     * @param replicationStreams for publishing replication stream data.
     * @param topicServices the topic services for publishing topics.
     * @param restorerFactory the restorer factory.
     * @param topicSpecifications for storing the topic specifications.
     * @param serialisedObjectRestorer to restore partition serialised objects
     */
    TopicReplicationRecoverPartition(
        final PartitionLogOperations partitionLogOperations,
        final ReplicationStreamBroadcaster replicationStreams,
        final ReplicationTopicServices topicServices,
        final PersistenceRestorerFactory restorerFactory,
        final ClusterTopicSpecifications topicSpecifications,
        final SerialisedObjectRestorer serialisedObjectRestorer) {
        super(partitionLogOperations, replicationStreams, serialisedObjectRestorer);
        this.restorerFactory = restorerFactory;
        this.topicServices = topicServices;
        this.topicSpecifications = topicSpecifications;
    }

    @Override
    protected boolean processPartition(final int partition) {
        // Process all partitions.
        return true;
    }

    /**
     * Replays the partition's records into the topic services and returns the generation reported
     * when they finish. If the records cannot be got, it throws NotPartitionOwnerException before
     * the topic services are told anything.
     */
    @Override
    protected PartitionGeneration recoverPartition(
            final PartitionLogOperations operations,
            final PartitionGeneration notification) throws NotPartitionOwnerException {

        // The base recovery runs first, before any topic records are fetched.
        super.recoverPartition(operations, notification);

        final PersistenceRecords records = operations.tryGetOwnedPartitionRecords(notification);
        // A null result is taken as lost ownership; nothing has been restored yet, so
        // onPartitionRecoveryStarted has not been called.
        if (records == null) {
            throw new NotPartitionOwnerException("Lost ownership of " + notification);
        }

        final PersistenceRestorer restorer = restorerFactory.newRestorer(OperationType.CLUSTER_RECOVERY);

        LOG.trace("Restoring partition {}", notification);

        // Recovery start is signalled before replay; the topics returned here are handed back to
        // onPartitionRecoveryComplete.
        final List<UniversalTopic> existingTopics = topicServices.onPartitionRecoveryStarted(notification);

        try {
            restorer.restore(topicServices, new InMemoryPersistenceIterator(records));
        }
        catch (PersistenceException e) {
            // A persistence failure becomes unchecked, and onPartitionRecoveryComplete is then
            // never called.
            throw new IllegalStateException(
                "Failed to recover partition " + notification, e);
        }
        finally {
            // The partition's specifications are cleared whether the restore succeeds or fails.
            topicSpecifications.clearSpecifications(notification.getPartition());
        }

        // The returned generation is whatever onPartitionRecoveryComplete gives, not the
        // notification passed in.
        final PartitionGeneration fileRecoveryNotification = topicServices.onPartitionRecoveryComplete(
                notification, existingTopics);

        return fileRecoveryNotification;
    }
}
