package com.dortaria.diffusion.replication.streams.inbound;

import com.carrotsearch.hppc.IntObjectMap;
import com.carrotsearch.hppc.ObjectIntMap;
import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.collections.HPPCFactory;
import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.constraints.NoTopic;
import com.dortaria.diffusion.constraints.Unconstrained;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.ClientTopicMessage;
import com.dortaria.diffusion.replication.SerialisedObjectRestorer;
import com.dortaria.diffusion.replication.partitions.PartitionClaimer;
import com.dortaria.diffusion.replication.partitions.PartitionOwners;
import com.dortaria.diffusion.replication.partitions.PartitionReadyTracker;
import com.dortaria.diffusion.replication.streams.ReplicationSession;
import com.dortaria.diffusion.replication.topic.log.TopicPartitioning;
import com.dortaria.diffusion.replication.topic.partitions.PartitionEvent;
import com.dortaria.diffusion.replication.topic.partitions.PartitionGeneration;
import com.dortaria.diffusion.threads.InboundThreadOnly;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.jcip.annotations.NotThreadSafe;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Implementation of {@link ReplicationStreamRouting}.
 */
@ThreadSafe
public final class ReplicationStreamRoutingImpl implements ReplicationStreamRouting {

    private static final Logger LOG = I18nLogger.getLogger(ReplicationStreamRoutingImpl.class);

    /**
     * Remote topic id mappings.
     */
    @InboundThreadOnly
    private final RemoteTopicIds remoteTopicIds = new RemoteTopicIds();

    /**
     * Interface to the partition claiming shared state.
     */
    private final PartitionOwners partitionOwners;

    /**
     * Interface to claim partitions.
     */
    private final PartitionClaimer partitionClaimer;

    /**
     * Partition calculation.
     */
    private final TopicPartitioning partitioning;

    /**
     * The topic services.
     */
    private final TopicServices topicServices;

    /**
     * The serialised objects restorer.
     */
    private final SerialisedObjectRestorer serialisedObjectRestorer;

    /**
     * The topic tree.
     */
    private final TopicTree topicTree;

    /**
     * Notified of partition recovery.
     */
    private final PartitionReadyTracker partitionReadyTracker;

    /**
     * Constructor.
     *
     * @param partitionOwners The partition claiming shared state.
     * @param partitionClaimer The interface to claim partitions.
     * @param partitioning Partitioning calculator.
     * @param topicServices The {@link TopicServices} used to act on events.
     * @param serialisedObjectRestorer The serialised object restorer.
     * @param topicTree The topic tree.
     * @param partitionReadyTracker The partition ready tracker.
     */
    public ReplicationStreamRoutingImpl(
        PartitionOwners partitionOwners,
        PartitionClaimer partitionClaimer,
        TopicPartitioning partitioning,
        TopicServices topicServices,
        SerialisedObjectRestorer serialisedObjectRestorer,
        TopicTree topicTree,
        PartitionReadyTracker partitionReadyTracker) {
        this.partitionOwners = partitionOwners;
        this.partitionClaimer = partitionClaimer;
        this.partitioning = partitioning;
        this.topicServices = topicServices;
        this.serialisedObjectRestorer = serialisedObjectRestorer;
        this.topicTree = topicTree;
        this.partitionReadyTracker = partitionReadyTracker;
    }

    /**
     * Each partition event first reports the stream's generation to the partition owners where
     * needed, then acts on local replicated topics only if this session owns the partition.
     */
    @Override
    public void onPartitionEvent(
        ReplicationSession session,
        PartitionEvent event) {
        final PartitionGeneration partitionGeneration = event.getPartitionGeneration();
        final int partition = partitionGeneration.getPartition();

        LOG.trace("onPartitionEvent({}, {})", session, event);

        switch (event.getType()) {
            case PARTITION_GAINED:

                // Notify the partition owners of this replication stream's
                // generation for the partition.
                partitionOwners.onReplicationStreamGeneration(
                    partitionGeneration,
                    session,
                    partitionClaimer);

                // Discard any remaining topic mappings for the partition.
                remoteTopicIds.discardTopicsForPartition(partition);

                // Collect the replicated topics of the partition that are
                // not yet STALE or FILE_BLOCKED, and mark them STALE if the
                // session owns the partition.
                final List<Topic> toMark = partitionStream(partition)
                    .filter(selectTopicsToMarkStale())
                    .collect(Collectors.toList());

                // The list is built whether or not the session owns the partition, but topics are
                // marked only if it does. Topics still STALE at PARTITION_RECOVERED are removed
                // then.
                partitionOwners.runIfReplicationStreamOwns(
                    partition,
                    session,
                    pg -> toMark.forEach(t -> t.assertAndSetState(t.getTopicState(), TopicState.STALE)));

                break;

            case PARTITION_0_CONFIGURATION_RECOVERED:

                partitionReadyTracker.onPartition0ConfigurationRecovered();
                break;

            case PARTITION_RECOVERED:
                // Before file recovery completes, the recovered generation is not reported to the
                // partition owners, although the fixup below still runs.
                if (partitionGeneration.isFileRecoveryComplete()) {
                    // Notify the partition owners that the partition is
                    // now recovered by the session.
                    partitionOwners.onReplicationStreamGeneration(
                        partitionGeneration,
                        session,
                        partitionClaimer);
                }

                // A topic with a stale value goes in both lists: it is removed with the others,
                // then added again without a value.
                List<Topic> topicsToRemove = new ArrayList<>();
                List<UniversalTopic> topicsWithStaleValues = new ArrayList<>();

                findCandidatesForPostRecoveryFixup(
                    session,
                    partitionGeneration,
                    topicsToRemove,
                    topicsWithStaleValues);

                // Add the topics with stale values to the list of topics
                // being removed.
                topicsToRemove.addAll(topicsWithStaleValues);

                partitionOwners.runIfReplicationStreamOwns(
                    partition,
                    session,
                    pg -> {
                        // Check the async result and handle any errors.
                        final BiConsumer<Object, Throwable> handleErrors =
                            handleAsyncResult(partition, session);

                        // Remove the stale topics and those with stale values.
                        topicServices.removeTopicsAsync(
                            topicsToRemove,
                            OperationType.REPLICA).whenComplete(handleErrors);

                        // Add the topics with stale values again, without a
                        // value, and map them to their remote ids.
                        for (UniversalTopic topic : topicsWithStaleValues) {
                            // Re-added with a null initial value, so the stale retained value is
                            // not carried over.
                            CompletionStage<Pair<UniversalTopic, TopicControl.AddTopicResult>> result =
                                topicServices.addTopicAsync(
                                topic.getPath(),
                                OperationType.REPLICA,
                                topic.getTopicSpecification(),
                                NoTopic.get(),
                                null).whenComplete(handleErrors);

                            // Moves the remote id from the removed topic to the re-added one, so
                            // later messages with that id reach the new topic.
                            addTopicMapping(
                                session,
                                partition,
                                remoteTopicIds.remove(topic),
                                topic.getPath(),
                                result);
                        }
                    });

                // Reported whether or not this session owns the partition.
                partitionReadyTracker.onPartitionRecovered(partitionGeneration);
                break;

            default:
                // Any other event type only drops the remote id mappings for the partition.
                remoteTopicIds.discardTopicsForPartition(partition);
                break;
        }
    }

    /**
     * Finds the replicated topics of a recovered partition that need fixing.
     * <ul>
     *     <li>STALE topics, and also FILE_BLOCKED topics once file recovery
     *     is complete, are to be removed.</li>
     *     <li>REPLICA topics that still have a value for
     *     {@link UniversalTopic#getRetainedBinaryValue()} have stale values;
     *     these are logged and collected separately.</li>
     * </ul>
     *
     * @param session The session to use during logging.
     * @param partitionGeneration The partition in focus.
     * @param toRemove The bucket to collect topics needing to be removed.
     * @param topicsWithStaleValues The bucket to place any topics with stale
     *                              values.
     */
    private void findCandidatesForPostRecoveryFixup(
        ReplicationSession session,
        PartitionGeneration partitionGeneration,
        List<Topic> toRemove,
        List<UniversalTopic> topicsWithStaleValues) {
        // FILE_BLOCKED topics survive recovery until file recovery is complete; only then are they
        // removed with the STALE ones.
        final Predicate<TopicState> selectTopicsToRemove;

        // Once file recovery is complete, FILE_BLOCKED topics are removed
        // as well as STALE ones.
        if (partitionGeneration.isFileRecoveryComplete()) {
            selectTopicsToRemove = s -> s == TopicState.STALE || s == TopicState.FILE_BLOCKED;
        }
        else {
            selectTopicsToRemove = s -> s == TopicState.STALE;
        }

        partitionStream(partitionGeneration.getPartition())
            .forEach(t -> {
                final TopicState topicState = t.getTopicState();

                if (selectTopicsToRemove.test(topicState)) {
                    toRemove.add(t);
                }
                else if (topicState == TopicState.REPLICA && t.getRetainedBinaryValue() != null) {
                    // The guard avoids building the argument array when error logging is off.
                    if (LOG.isErrorEnabled()) {
                        LOG.error(
                            "CLUSTERING_TOPIC_REPLICATION_STREAM_MISSING_VALUE",
                            session,
                            partitionGeneration.getPartition(),
                            t.getPath());
                    }

                    topicsWithStaleValues.add(t);
                }
            });
    }

    private int toPartitionId(Topic t) {
        return partitioning.pathToPartitionId(t.getPath());
    }

    /**
     * STALE and FILE_BLOCKED topics keep their state, so a FILE_BLOCKED topic is never turned into
     * STALE here.
     */
    private static Predicate<Topic> selectTopicsToMarkStale() {
        return t -> {
            final TopicState state = t.getTopicState();
            return state != TopicState.STALE && state != TopicState.FILE_BLOCKED;
        };
    }

    /**
     * Scans the whole topic tree each call, so the cost grows with all topics, not just those in
     * the partition. Only replicated topics are kept.
     */
    private Stream<UniversalTopic> partitionStream(int partition) {
        return topicTree
            .streamOf(UniversalTopic.class)
            .filter(t -> t.isReplicated() && toPartitionId(t) == partition);
    }

    /**
     * Notification that a topic has been added. If the session owns the
     * topic's partition, the topic is added locally and mapped to its
     * remote id.
     *
     * @param session             The session for which this topic is being added.
     * @param remoteTopicId       The remote topic id of the new topic.
     * @param path                The path of the new topic.
     * @param specification       The topic's specification.
     * @param initialValue        The initial value of the topic, if applicable. Can be <code>null</code>.
     */
    @Override
    public void onTopicAdded(
        ReplicationSession session,
        int remoteTopicId,
        String path,
        TopicSpecification specification,
        IBytes initialValue) {
        // Ownership is decided by the partition of the path, so topics of partitions this session
        // does not own are ignored.
        final int partition = partitioning.pathToPartitionId(path);

        partitionOwners.runIfReplicationStreamOwns(
            partition,
            session,
            pg -> {
                // Unlike the re-add after recovery, this add uses Unconstrained and carries the
                // remote initial value, which may be null.
                final CompletionStage<Pair<UniversalTopic, TopicControl.AddTopicResult>> result =
                    topicServices.addTopicAsync(
                        path,
                        OperationType.REPLICA,
                        specification,
                        Unconstrained.get(),
                        initialValue).whenComplete(handleAsyncResult(partition, session));

                addTopicMapping(session, partition, remoteTopicId, path, result);
            });
    }

    /**
     * Maps a remote topic id to the topic being added, unless the addition
     * has failed.
     *
     * @param session         The current Replication Session.
     * @param partition       The partition to use for error logging.
     * @param remoteTopicId     The id of the incoming topic being added.
     * @param path            The path of the incoming topic.
     * @param addTopicResult  The result of the topic addition attempt.
     */
    private void addTopicMapping(
        ReplicationSession session,
        int partition,
        int remoteTopicId,
        String path,
        CompletionStage<Pair<UniversalTopic, TopicControl.AddTopicResult>> addTopicResult) {
        // A failed addition leaves the remote id unmapped, so later messages and removals for that
        // id are silently ignored.
        CompletableFuture<Pair<UniversalTopic, TopicControl.AddTopicResult>> cf = addTopicResult.toCompletableFuture();
        // Early return if the addition failed.
        if (cf.isCompletedExceptionally()) {
            return;
        }

        final UniversalTopic topic;

        // If the addition has not finished yet, the topic is looked up in the tree by path instead
        // of waiting for the result.
        if (cf.isDone()) {
            topic = cf.join().getFirst();
        }
        else {
            topic = (UniversalTopic) topicTree.findTopic(path);
        }

        // The new mapping is always kept; an existing entry is only reported as corruption below.
        final Topic existing = remoteTopicIds.put(remoteTopicId, topic);

        if (existing != null) {
            final String message;

            if (existing == topic) {
                // Duplicate topic notification.
                message = "Duplicate topic notification for topic id "
                    + remoteTopicId
                    + " and topic [" + topic + "]";
            }
            else {
                // Replaced entry for remote topic id
                message = "Existing entry for topic id "
                    + remoteTopicId
                    + " [" + existing + "] replaced"
                    + " with [" + topic + "]";
            }
            handleStreamCorruption(session, partition, new IllegalStateException(message));
        }
    }

    /**
     * Called when a correctly formatted topic message has been received
     * from the replication stream and is to be applied.
     *
     * @param session The session that is receiving the messages.
     * @param message Message specifying state change for a topic.
     */
    @Override
    public void onTopicMessage(ReplicationSession session, ClientTopicMessage message) {
        // Messages for unknown remote ids are dropped without logging.
        final UniversalTopic topic = remoteTopicIds.get(message.getTopicId());

        if (topic != null) {
            final int partition = toPartitionId(topic);

            partitionOwners.runIfReplicationStreamOwns(
                partition,
                session,
                pg -> processTopicMessage(partition, session, topic, message));

        }
    }

    private static void processTopicMessage(
        int partition,
        ReplicationSession session,
        UniversalTopic topic,
        ClientTopicMessage message) {
        final byte messageType = message.getMessageType();

        // Type 4 replaces the value and type 5 applies a delta; any other type is logged as
        // corruption, and the stream carries on.
        if (messageType == 4) {
            topic
                .updateAsync(OperationType.REPLICA, message.getBody())
                .whenComplete(handleAsyncResult(partition, session));
        }
        else if (messageType == 5) {
            topic
                .applyDeltaAsync(OperationType.REPLICA, message.getBody())
                .whenComplete(handleAsyncResult(partition, session));
        }
        else {
            // Unrecognized message
            handleStreamCorruption(
                session,
                partition,
                new IllegalArgumentException("Unrecognised message:" + message));
        }
    }

    /**
     * Called when a topic has been removed in the remote partition.
     *
     * @param session The replication session for which the topic has been removed.
     * @param remoteTopicId The topic id of the topic removed.
     */
    @Override
    public void onTopicRemoved(ReplicationSession session, int remoteTopicId) {
        // The mapping is dropped even if this session does not own the partition; only the topic
        // removal depends on ownership.
        UniversalTopic topic = remoteTopicIds.remove(remoteTopicId);

        if (topic != null) {
            int partition = partitioning.pathToPartitionId(topic.getPath());
            partitionOwners.runIfReplicationStreamOwns(
                partition,
                session,
                pg -> topicServices
                    .removeTopicAsync(topic, OperationType.REPLICA)
                    .whenComplete(handleAsyncResult(partition, session)));
        }
    }

    @Override
    public void onSerialisedObject(ReplicationSession session, SerialisedObject object) {
        // Serialised objects follow ownership of partition 0, whatever their namespace or key.
        partitionOwners.runIfReplicationStreamOwns(
            0,
            session,
            pg -> serialisedObjectRestorer.update(object));
    }

    @Override
    public void onRemoveSerialisedObject(ReplicationSession session, SerialisedKey key) {
        // Removal follows ownership of partition 0 as well, matching updates.
        partitionOwners.runIfReplicationStreamOwns(
            0,
            session,
            pg -> serialisedObjectRestorer.remove(key));
    }

    /**
     * Only logs; the stream is not closed and later messages are still processed.
     */
    private static void handleStreamCorruption(
        ReplicationSession session,
        int partition,
        Throwable e) {
        LOG.error("CLUSTERING_TOPIC_REPLICATION_STREAM_CORRUPT", session, partition, e);
    }

    /**
     * Handler for an async step response from the main TopicTree.
     *
     * @param partition The partition to use for error logging.
     * @param session   The session to use for error logging.
     *
     * @return A method to handle the error when it completes.
     */
    private static BiConsumer<Object, Throwable> handleAsyncResult(int partition, ReplicationSession session) {
        // The result is ignored; only a failure is logged, against the partition and session.
        return (r, e) -> {
            if (e != null) {
                LOG.error("CLUSTERING_TOPIC_REPLICATION_STREAM_FAILED", session, partition, e);
            }
        };
    }

    /**
     * Data structure to store remote topic mappings.
     */
    @NotThreadSafe
    private final class RemoteTopicIds {
        /**
         * Remote mapping for fast lookup during fast-path message dispatch.
         */
        @InboundThreadOnly
        private final IntObjectMap<UniversalTopic> idToTopic = HPPCFactory.createIntObjectMap();

        /**
         * Lookup from topic to remote id, used when discarding.
         */
        @InboundThreadOnly
        private final ObjectIntMap<UniversalTopic> topicToId = HPPCFactory.createObjectIntMap();

        /**
         * The two maps must change together; every method here updates both. Not thread safe, so
         * it is used only from the inbound thread.
         */
        UniversalTopic put(int remoteTopicId, UniversalTopic topic) {
            UniversalTopic existing = idToTopic.put(remoteTopicId, topic);
            topicToId.put(topic, remoteTopicId);
            return existing;
        }

        /**
         * Returns the remote id the topic was mapped to, and drops both directions of the mapping.
         */
        int remove(UniversalTopic topic) {
            int removed = topicToId.remove(topic);
            idToTopic.remove(removed);
            return removed;
        }

        /**
         * Returns null if the id was not mapped.
         */
        UniversalTopic remove(int remoteTopicId) {
            UniversalTopic removed = idToTopic.remove(remoteTopicId);
            topicToId.remove(removed);
            return removed;
        }

        UniversalTopic get(int remoteTopicId) {
            return idToTopic.get(remoteTopicId);
        }

        /**
         * The reverse entry is removed inside the predicate, so both maps lose the partition's
         * topics in one pass.
         */
        void discardTopicsForPartition(int partition) {
            // Remove the mappings of all topics in the partition.
            idToTopic.removeAll((id, topic) -> {
                if (toPartitionId(topic) == partition) {
                    topicToId.remove(topic);
                    return true;
                }

                return false;
            });
        }
    }
}
