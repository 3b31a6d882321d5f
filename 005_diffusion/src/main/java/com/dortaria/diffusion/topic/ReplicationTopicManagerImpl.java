/*
 * Routes topic operations on replicated paths through a check of which cluster member owns the
 * path's partition, and drives topic state changes during file recovery and cluster partition
 * recovery. A path counts as replicated when the operation is not FANOUT and the replication paths
 * include it; such requests go through partitionOwners.forPartition, which supplies the
 * partition's generation and an owned flag, and fail with ClusterRepartitionException when
 * ownership is missing. Clustered update stream ids also carry a generation, which must match the
 * current one. During recovery, topics move between FILE_BLOCKED, STALE and CLUSTER. The volatile
 * fileRecoveryComplete flag lets partition recovery decide whether FILE_BLOCKED topics can be
 * promoted yet or must wait for onFileRecoveryComplete.
 */
package com.dortaria.diffusion.topic;

import com.dortaria.diffusion.api.config.PersistenceConfig;
import com.dortaria.diffusion.api.internal.topic.NotPartitionOwnerException;
import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicContext;
import com.dortaria.diffusion.api.internal.topic.TopicManagerImpl;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.client.features.ClusterRepartitionException;
import com.dortaria.diffusion.client.features.IncompatibleTopicException;
import com.dortaria.diffusion.client.features.InvalidUpdateStreamException;
import com.dortaria.diffusion.client.features.NoSuchTopicException;
import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.collections.ExpandableArray;
import com.dortaria.diffusion.constraint.ConstraintEvaluator;
import com.dortaria.diffusion.data.TimeSeriesTopic;
import com.dortaria.diffusion.data.TopicFactory;
import com.dortaria.diffusion.data.TopicIdGenerator;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.java8.CompletableFutures;
import com.dortaria.diffusion.java8.LambdaCheckedExceptionWorkarounds;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.replication.partitions.PartitionOwners;
import com.dortaria.diffusion.replication.streams.outbound.ReplicationStreamBroadcaster;
import com.dortaria.diffusion.replication.topic.log.PartitionLogOperations;
import com.dortaria.diffusion.replication.topic.log.TopicPartitioning;
import com.dortaria.diffusion.replication.topic.partitions.PartitionEvent;
import com.dortaria.diffusion.replication.topic.partitions.PartitionGeneration;
import com.dortaria.diffusion.replication.topic.paths.ReplicationPaths;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;
import com.dortaria.diffusion.server.timeseries.TimeSeriesQueryable;
import com.dortaria.diffusion.sessiontrees.BranchMappingQuery;
import com.dortaria.diffusion.statistics.metriccollectors.ServerTopicCount;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricsSource;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;
import com.dortaria.diffusion.topics.PathBinding;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.delay.store.DelayStore;
import com.dortaria.diffusion.topics.details.InternalTopicSpecificationFactory;
import com.dortaria.diffusion.topics.removal.TopicRemovalManager;
import com.dortaria.diffusion.topics.removal.TopicRemovalPolicyServices;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamAddTopicResponse;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamId;
import com.dortaria.diffusion.topics.views.management.TopicViewEvaluation;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.jcip.annotations.NotThreadSafe;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Implementation of {@link ReplicationTopicServices}.
 */
@ThreadSafe
public final class ReplicationTopicManagerImpl extends TopicManagerImpl implements ReplicationTopicServices {

    private static final Logger LOG = I18nLogger.getLogger(ReplicationTopicManagerImpl.class);

    private final ReplicationPaths replicationPaths;
    private final PartitionOwners partitionOwners;
    private final ReplicationStreamBroadcaster replicationStreams;
    /**
     * Maps a topic path to its partition id; every routing decision, grouping and partition scan
     * in this class goes through it.
     */
    private final TopicPartitioning partitioning;
    /**
     * Partition log that answers range queries on replicated topics that are not FILE_BLOCKED.
     */
    private final PartitionLogOperations partitionLogOperations;

    /**
     * Whether file recovery has finished. True from the start when persistence is disabled.
     */
    private volatile boolean fileRecoveryComplete;

    /**
     * @param topicContext              the topic context
     * @param topicSpecificationFactory specification factory
     * @param topicRemovalManager       removal manager for setting up removal policies
     * @param topicRemovalPolicyServices policy services for setting up removal policies
     * @param serverTopicCount          topic count metric collector
     * @param licence                   licence query
     * @param replicationPaths          replication paths
     * @param replicationStreams        replication streams
     * @param partitioning              path to partition mapping
     * @param partitionLogOperations    partition log operations
     */
    public ReplicationTopicManagerImpl(
        TopicContext topicContext,
        TopicFactory topicFactory,
        InternalTopicSpecificationFactory topicSpecificationFactory,
        TopicRemovalManager topicRemovalManager,
        TopicRemovalPolicyServices topicRemovalPolicyServices,
        ServerTopicCount serverTopicCount,
        LicenceQuery licence,
        ReplicationPaths replicationPaths,
        PartitionOwners partitionOwners,
        ReplicationStreamBroadcaster replicationStreams,
        TopicPartitioning partitioning,
        Authorisation authorisation,
        ConstraintEvaluator constraintEvaluator,
        TopicMetricsSource topicMetricsSource,
        TopicViewEvaluation topicViewEvaluation,
        DelayStore delayStore,
        CommonThreadPools threadPools,
        TopicIdGenerator topicIdGenerator,
        BranchMappingQuery branchMappings,
        PersistenceConfig persistenceConfig,
        PartitionLogOperations partitionLogOperations) {

        super(topicContext, topicFactory, topicSpecificationFactory, topicRemovalManager, topicRemovalPolicyServices,
            serverTopicCount, licence, authorisation, constraintEvaluator, topicMetricsSource, topicViewEvaluation,
            delayStore, threadPools, topicIdGenerator, branchMappings);
        this.replicationPaths = replicationPaths;
        this.partitionOwners = partitionOwners;
        this.replicationStreams = replicationStreams;
        this.partitioning = partitioning;
        this.partitionLogOperations = partitionLogOperations;
        // With persistence disabled nothing is recovered from file, so the flag starts true;
        // otherwise onFileRecoveryComplete sets it. onPartitionRecoveryComplete reads it.
        fileRecoveryComplete = !persistenceConfig.isEnabled();
    }

    @Override
    public CompletionStage<Pair<UniversalTopic, TopicControl.AddTopicResult>> addTopicAsync(
        String path,
        OperationType operationType,
        TopicSpecification specification,
        UpdateConstraint constraint,
        IBytes initialValue) {
        if (isReplicated(operationType, path)) {
            return partitionOwners.forPartition(
                    partitioning.pathToPartitionId(path),
                    (partitionGeneration, owned) -> {
                // Only APPLICATION requests need ownership; other non-FANOUT operation types, such
                // as file recovery, are allowed to add the topic on a partition this server does
                // not currently own.
                if (!owned && operationType == OperationType.APPLICATION) {
                    return CompletableFutures.failedFuture(new ClusterRepartitionException(
                        "Failed to add topic " + path + " because cluster was repartitioning"));
                }
                // Once the partition's generation records file recovery as finished, a topic that
                // arrives late through file recovery is refused instead of being added.
                if (operationType == OperationType.FILE_RECOVERY && partitionGeneration.isFileRecoveryComplete()) {
                    return CompletableFutures.failedFuture(new IncompatibleTopicException(path));
                }
                // Delegates to the inherited six-argument overload, passing true as the extra
                // argument; the ownership checks above have already been applied.
                return addTopicAsync(path, operationType, specification, constraint, initialValue, true);
            });
        }
        else {
            // FANOUT operations and non-replicated paths skip partition routing entirely.
            return super.addTopicAsync(path, operationType, specification, constraint, initialValue);
        }
    }

    @Override
    public CompletionStage<UpdateStreamAddTopicResponse> addTopicAndCreateUpdateStream(
        String path, TopicSpecification specification, UpdateConstraint constraint, IBytes initialValue) {
        // Always treated as an APPLICATION operation, so this server must own the partition. The
        // partition and generation are passed on so the stream id can be checked later by the
        // update stream methods below.
        if (isReplicated(OperationType.APPLICATION, path)) {
            return partitionOwners.forPartition(
                    partitioning.pathToPartitionId(path),
                    (partitionGeneration, owned) -> {
                if (!owned) {
                    return CompletableFutures.failedFuture(new ClusterRepartitionException(
                        "Failed to append to topic " + path
                            + " because cluster was repartitioning"));
                }
                return addTopicAndCreateUpdateStream(path, specification, constraint, initialValue, true,
                    partitionGeneration.getPartition(), partitionGeneration.getGeneration());
            });
        }
        else {
            return super.addTopicAndCreateUpdateStream(path, specification, constraint, initialValue);
        }
    }

    @Override
    public CompletionStage<TimeSeries.EventMetadata> append(
        TimeSeriesTopic topic,
        String principal,
        DataType<?> dataType,
        IBytes value) {
        // For replicated topics the append is deferred in a supplier, so the base append only runs
        // after ownership of the topic's partition has been confirmed.
        if (topic.isReplicated()) {
            return forPartition(topic.getPath(), () -> super.append(topic, principal, dataType, value));
        }
        return super.append(topic, principal, dataType, value);
    }

    @Override
    public CompletionStage<TimeSeries.EventMetadata> append(
        TimeSeriesTopic topic,
        String principal,
        DataType<?> dataType,
        IBytes value,
        long timestamp) {
        // Same ownership gate as the other append overload; the explicit timestamp is passed
        // through unchanged.
        if (topic.isReplicated()) {
            return forPartition(topic.getPath(), () -> super.append(topic, principal, dataType, value, timestamp));
        }
        return super.append(topic, principal, dataType, value, timestamp);
    }

    @Override
    public CompletionStage<TimeSeries.EventMetadata> edit(
        TimeSeriesTopic topic,
        String principal,
        DataType<?> dataType,
        IBytes value,
        long originalSequence,
        Consumer<TimeSeries.EventMetadata> authorisation) {
        // Edits of replicated time series go through the same ownership gate as appends; the
        // authorisation callback is handed to the base edit untouched.
        if (topic.isReplicated()) {
            return forPartition(
                topic.getPath(),
                () -> super.edit(topic, principal, dataType, value, originalSequence, authorisation));
        }
        return super.edit(topic, principal, dataType, value, originalSequence, authorisation);
    }

    @Override
    public CompletionStage<Void> isUpdateStreamValid(UpdateStreamId updateStreamId) {
        // A clustered stream is valid only if this server owns its partition and the partition is
        // still at the generation recorded in the stream id. For example, a stream created at
        // generation 3 is rejected with InvalidUpdateStreamException once the partition is at
        // generation 4, even if this server owns it again.
        if (updateStreamId.isClustered()) {
            return partitionOwners.forPartition(updateStreamId.getPartitionId(), (partitionGeneration, owned) -> {
                if (!owned) {
                    return CompletableFutures.failedFuture(new ClusterRepartitionException(
                        "The partition owner for the update stream changed while routing the request"));
                }
                // Generation mismatch means the partition changed owner at least once since the
                // stream was created, so the stream is not revived.
                if (partitionGeneration.getGeneration() != updateStreamId.getGenerationId()) {
                    return CompletableFutures.failedFuture(new InvalidUpdateStreamException(
                        "The update stream has been invalidated by a cluster repartition"));
                }
                return super.isUpdateStreamValid(updateStreamId);
            });
        }
        else {
            return super.isUpdateStreamValid(updateStreamId);
        }
    }

    @Override
    public CompletionStage<?> streamSetValue(UpdateStreamId updateStreamId, IBytes byteValue) {
        // Uses the same two-step gate as isUpdateStreamValid, ownership first and then generation,
        // before setting the value.
        if (updateStreamId.isClustered()) {
            return partitionOwners.forPartition(
                    updateStreamId.getPartitionId(), (partitionGeneration, owned) -> {
                if (!owned) {
                    return CompletableFutures.failedFuture(new ClusterRepartitionException(
                        "The partition owner for the update stream changed while routing the request"));
                }
                if (partitionGeneration.getGeneration() != updateStreamId.getGenerationId()) {
                    return CompletableFutures.failedFuture(new InvalidUpdateStreamException(
                        "The update stream has been invalidated by a cluster repartition"));
                }
                return super.streamSetValue(updateStreamId, byteValue);
            });
        }
        else {
            return super.streamSetValue(updateStreamId, byteValue);
        }
    }

    @Override
    public CompletionStage<?> streamApplyDelta(UpdateStreamId updateStreamId, IBytes byteValue) {
        // Deltas are gated exactly like streamSetValue; a delta applied to a stream from an older
        // generation is refused before reaching the base class.
        if (updateStreamId.isClustered()) {
            return partitionOwners.forPartition(updateStreamId.getPartitionId(), (partitionGeneration, owned) -> {
                if (!owned) {
                    return CompletableFutures.failedFuture(new ClusterRepartitionException(
                        "The partition owner for the update stream changed while routing the request"));
                }
                if (partitionGeneration.getGeneration() != updateStreamId.getGenerationId()) {
                    return CompletableFutures.failedFuture(new InvalidUpdateStreamException(
                        "The update stream has been invalidated by a cluster repartition"));
                }
                return super.streamApplyDelta(updateStreamId, byteValue);
            });
        }
        else {
            return super.streamApplyDelta(updateStreamId, byteValue);
        }
    }

    /**
     * Reference topics are never removed by the owned-topic removal methods, even when replicated.
     */
    private static boolean isReplicatedNonReference(Topic t) {
        return t.isReplicated() && !t.getTopicState().isReference();
    }

    @Override
    public CompletionStage<Pair<Integer, Integer>> removeOwnedReplicatedTopics(InternalTopicSelector selector) {
        // The permission check runs before any topic is selected, so an unauthorised caller
        // removes nothing.
        AccessControl.check(MODIFY_TOPIC, selector);
        TopicsByPartition<Topic> topicsToRemove = new TopicsByPartition<>();
        selector.selectFromUnordered(getTopicTree(), Topic.class, t -> {
            if (isReplicatedNonReference(t)) {
                topicsToRemove.add(t);
            }
        });
        List<CompletableFuture<Pair<Integer, Integer>>> results = new ArrayList<>();
        // One removal runs for each partition this server owns. An owned partition with no
        // matching topics is still passed an empty list. Topics in partitions not owned here are
        // grouped but never removed.
        partitionOwners.forAllOwnedPartitions(partitionGeneration -> {
            // A partition whose removal succeeds contributes (1, topics removed), and a failing
            // one contributes (0, 0) instead of failing the whole call. For example, with two
            // owned partitions where one removes 3 topics and the other fails, the result is (1,
            // 3).
            results.add(
                removeTopicsAsync(
                    topicsToRemove.get(partitionGeneration.getPartition()),
                    OperationType.APPLICATION).thenApply(n -> Pair.of(1, n))
                .exceptionally(x -> Pair.of(0, 0)).toCompletableFuture());
        });
        // join cannot block here because allOf has already completed. The reduce sums the pairs
        // element by element, starting from (0, 0), and addPairs also serves as the combiner.
        return CompletableFuture.allOf(results.toArray(new CompletableFuture[0])).thenApply(x -> results.stream()
            .reduce(Pair.of(0, 0), (p, q) -> addPairs(p, q.join()), ReplicationTopicManagerImpl::addPairs));
    }

    /**
     * Adds the pairs element by element, for example (1, 3) + (1, 2) gives (2, 5).
     */
    private static Pair<Integer, Integer> addPairs(Pair<Integer, Integer> a, Pair<Integer, Integer> b) {
        return Pair.of(a.getFirst() + b.getFirst(), a.getSecond() + b.getSecond());
    }

    @Override
    public CompletionStage<Boolean> removeOwnedReplicatedTopic(String topicPath) {
        // The topic is looked up before routing; a missing, non-replicated or reference topic
        // completes with false rather than an error, but only once ownership has been confirmed.
        AccessControl.check(MODIFY_TOPIC, topicPath);
        Topic topic = getTopicTree().findTopic(topicPath);
        return partitionOwners.forPartition(partitioning.pathToPartitionId(topicPath), (partitionGeneration, owned) -> {
            if (!owned) {
                return CompletableFutures.failedFuture(
                    new ClusterRepartitionException("Not owner of partition for path " + topicPath));
            }
            if (topic != null && isReplicatedNonReference(topic)) {
                return removeTopicAsync(topic, OperationType.APPLICATION);
            } else {
                return CompletableFuture.completedFuture(Boolean.FALSE);
            }
        });
    }

    @Override
    public void onFileRecoveryComplete() {
        super.onFileRecoveryComplete();
        // The flag is set before the partitions are visited, so a partition recovery that
        // completes after this point promotes its FILE_BLOCKED topics itself.
        fileRecoveryComplete = true;
        // Go through all file recovered topics, and group by partition
        TopicsByPartition<UniversalTopic> fileRecoveredTopics = new TopicsByPartition<>();
        // The whole topic tree is scanned once, and replicated FILE_BLOCKED topics are grouped by
        // partition so each owned partition can then pick its own list.
        getTopicTree().streamOf(UniversalTopic.class).filter(
                t -> t.isReplicated() && t.getTopicState() == TopicState.FILE_BLOCKED)
            .forEach(fileRecoveredTopics::add);
        // Loop through the owned partitions, and check which have recovered file
        partitionOwners.forAllOwnedPartitions(partitionGeneration -> {
            int partition = partitionGeneration.getPartition();
            // The list is filtered again at visit time, so topics that have since been promoted or
            // removed are skipped.
            List<UniversalTopic> fileRecoveredForPartition = fileRecoveredTopics.get(partition).stream()
                .filter(t -> t.getTopicState() == TopicState.FILE_BLOCKED && !t.isRemoved())
                .collect(Collectors.toList());
            try {
                // A partition whose generation already records finished file recovery only needs
                // its remaining topics promoted. Otherwise the promotion, the log record and the
                // broadcast happen in that order.
                if (partitionGeneration.isFileRecoveryComplete()) {
                    // Just promote any topics that are still FILE_BLOCKED
                    promoteFileRecoveredTopics(fileRecoveredForPartition);
                } else {
                    // 1. Promote topics (starting file to cluster recovery)
                    promoteFileRecoveredTopics(fileRecoveredForPartition);
                    // 2. Log a record saying the partition has finished file recovery
                    if (!getRecoveryLogger().markPartitionFileRecoveryComplete(partition)) {
                        // A false result from the recovery logger is treated as lost ownership;
                        // the catch below only traces it, and the remaining owned partitions are
                        // still processed.
                        throw new NotPartitionOwnerException("Lost partition: " + partitionGeneration);
                    }
                    // 3. Broadcast a partition event announcing that file recovery has finished,
                    //    in after-action order for the partition
                    partitionOwners.executeInAfterActionOrder(partition, () -> replicationStreams.broadcastPartitionEvent(
                        new PartitionEvent(
                            PartitionEvent.Type.PARTITION_RECOVERED,
                            partitionGeneration.withFileRecoveryComplete())));
                }
            } catch (NotPartitionOwnerException e) {
                // Losing a partition during this pass is expected during repartitioning, so it is
                // logged at trace level and not rethrown.
                LOG.trace("Lost partition ownership", e);
            }
        });
    }

    /**
     * Topics are switched from FILE_BLOCKED to CLUSTER before the promotion is logged. The logging
     * call carries a callback that broadcasts each topic to the multiplexers, which enable
     * replication and send its value. waitForLogging is handed the resulting future, and
     * NotPartitionOwnerException can propagate from it to the caller.
     */
    private void promoteFileRecoveredTopics(List<UniversalTopic> topics) throws NotPartitionOwnerException {
        // An empty list skips both the state change and the logging call.
        if (!topics.isEmpty()) {
            topics.forEach(t -> t.assertAndSetState(TopicState.FILE_BLOCKED, TopicState.CLUSTER));
            waitForLogging(
                    getRecoveryLogger().promoteFileRecoveredTopicsToCluster(
                            OperationType.FILE_TO_CLUSTER,
                            topics,
                            () -> getMultiplexerManager()
                                .broadcast(state -> topics.forEach(t -> state.enableReplicationAndSendValue(t))))
                .exceptionally(e -> {
                    // Future failures usually arrive wrapped in CompletionException, so the cause
                    // is unwrapped before its type is checked.
                    Throwable ex = (e instanceof CompletionException) ? e.getCause() : e;
                    // Revert the state change if the partition moved away
                    if (ex instanceof ClusterRepartitionException) {
                        // Only a repartition reverts the topics to FILE_BLOCKED; any other failure
                        // leaves them in CLUSTER.
                        topics.forEach(t -> t.assertAndSetState(TopicState.CLUSTER, TopicState.FILE_BLOCKED));
                    }
                    // Rethrown wrapped so the failure still reaches the caller after the revert.
                    throw new CompletionException(ex);
                }).toCompletableFuture());
        }
    }

    /**
     * Returns the topics of the partition that are kept while cluster recovery runs. These are
     * later passed to onPartitionRecoveryComplete, which decides their final state.
     */
    @Override
    public List<UniversalTopic> onPartitionRecoveryStarted(PartitionGeneration partitionGeneration)
        throws NotPartitionOwnerException {
        List<UniversalTopic> result = new ArrayList<>();
        List<UniversalTopic> topicsToRemove = new ArrayList<>();
        visitPartition(partitionGeneration.getPartition(), t -> {
            TopicState state = t.getTopicState();
            // FILE_BLOCKED topics keep their state; they are dropped only if the partition has
            // already completed file recovery, because such topics came from file after that
            // point.
            if (state == TopicState.FILE_BLOCKED) {
                // If the partition has already completed file recovery, remove topics that came in via file recovery
                if (partitionGeneration.isFileRecoveryComplete()) {
                    topicsToRemove.add(t);
                    return;
                }
            } else {
                // Mark topic as stale until it is recovered
                t.assertAndSetState(state, TopicState.STALE);
                // Remove topics whose topic view is not ready
                if (!t.isTopicViewReady()) {
                    // A topic whose view is not ready is removed even though it was already marked
                    // STALE.
                    topicsToRemove.add(t);
                    return;
                }
            }
            // All other topics are kept until cluster recovery completes
            result.add(t);
        });
        // Removal is started but not awaited; the returned list never includes the removed topics.
        removeTopicsAsync(topicsToRemove, OperationType.CLUSTER_RECOVERY);
        return result;
    }

    @Override
    public PartitionGeneration onPartitionRecoveryComplete(PartitionGeneration partitionGeneration,
        List<UniversalTopic> existingTopics) throws NotPartitionOwnerException {
        // Remove stale topics that were not recovered during cluster recovery
        List<UniversalTopic> fileBlocked = new ArrayList<>();
        List<UniversalTopic> recovered = new ArrayList<>();
        // Of the topics kept at recovery start, those still STALE were not recovered and are
        // removed. FILE_BLOCKED topics are held back for promotion. Any other state must be
        // CLUSTER: those were recovered.
        List<Topic> topicsToRemove =
            existingTopics.stream()
                .filter(t -> !t.isRemoved())
                .filter(
                    topic -> {
                        TopicState state = topic.getTopicState();
                        switch (state) {
                        case FILE_BLOCKED:
                            fileBlocked.add(topic);
                            return false;
                        case STALE:
                            return true;
                        default:
                            // Only checked when assertions are enabled; without them any other
                            // state is counted as recovered.
                            assert state == TopicState.CLUSTER : topic;
                            recovered.add(topic);
                            return false;
                        }
                    })
                .collect(Collectors.toList());
        // The replication streams marked the partition's topics stale when it was gained, so each
        // recovered topic is sent to them again with its value, as a topic recovered from file is.
        getMultiplexerManager().broadcast(state -> recovered.forEach(t -> state.enableReplicationAndSendValue(t)));
        // The volatile flag is read once, so promotion and the generation upgrade below agree even
        // if onFileRecoveryComplete sets it concurrently.
        boolean frc = fileRecoveryComplete;
        if (frc) {
            // If server-wide file recovery has not finished, FILE_BLOCKED topics stay as they are;
            // onFileRecoveryComplete promotes them later.
            promoteFileRecoveredTopics(fileBlocked);
        }
        // STALE topics that were not recovered are removed asynchronously; the result is not
        // awaited.
        removeTopicsAsync(topicsToRemove, OperationType.CLUSTER_RECOVERY);
        // The generation is upgraded only when this server has finished file recovery and the
        // generation does not yet record it. With the flag true and an unmarked generation, the
        // mark is logged and a marked generation is returned; otherwise the generation is returned
        // unchanged.
        if (frc && !partitionGeneration.isFileRecoveryComplete()) {
            // Upgrade the partition to have completed file recovery
            if (!getRecoveryLogger().markPartitionFileRecoveryComplete(partitionGeneration.getPartition())) {
                // A false result from the recovery logger means ownership was lost, and this is
                // reported to the caller as an exception.
                throw new NotPartitionOwnerException("Lost partition: " + partitionGeneration);
            }
            return partitionGeneration.withFileRecoveryComplete();
        } else {
            return partitionGeneration;
        }
    }

    /**
     * Every visit scans the whole topic tree and keeps replicated topics whose path maps to the
     * partition, so the cost grows with the total topic count. rethrow lets the visitor's checked
     * NotPartitionOwnerException escape the stream lambda.
     */
    private void visitPartition(int partition,
        LambdaCheckedExceptionWorkarounds.ExceptionalConsumer<UniversalTopic, NotPartitionOwnerException> visitor)
        throws NotPartitionOwnerException {
        getTopicTree().streamOf(UniversalTopic.class).filter(
                t -> t.isReplicated() && partitioning.pathToPartitionId(t.getPath()) == partition)
            .forEach(LambdaCheckedExceptionWorkarounds.rethrow(visitor));
    }

    private boolean isReplicated(OperationType operationType, String topicPath) {
        // FANOUT operations are never treated as replicated, whatever the path.
        return operationType != OperationType.FANOUT && replicationPaths.isReplicated(topicPath);
    }

    /**
     * The action is a supplier so it runs only after ownership of the path's partition is
     * confirmed; a non-owner gets a failed stage and the action is never invoked.
     */
    private <R> CompletionStage<R> forPartition(String path, Supplier<CompletionStage<R>> action) {
        int partition = partitioning.pathToPartitionId(path);
        return partitionOwners.forPartition(partition, (partitionGeneration, owned) -> {
            if (!owned) {
                return CompletableFutures.failedFuture(new ClusterRepartitionException(
                    "Operation on topic " + path + " failed because cluster was repartitioning"));
            }
            return action.get();
        });
    }

    /**
     * Range queries on replicated topics that are not file blocked are answered from the partition log.
     */
    @Override
    protected CompletionStage<RangeQueryResult> rangeQuery(
        Topic topic, TimeSeriesQueryable queryable, RangeQueryParameters parameters) {
        // Non-replicated topics, and replicated topics still FILE_BLOCKED, are answered by the
        // base query; all others are read from the partition log for the topic's partition.
        if (!topic.isReplicated() || topic.getTopicState() == TopicState.FILE_BLOCKED) {
            return super.rangeQuery(topic, queryable, parameters);
        } else {
            return partitionOwners.forPartition(
                    partitioning.pathToPartitionId(topic.getPath()),
                    (partitionGeneration, owned) ->
                        partitionLogOperations.rangeQuery(partitionGeneration.getPartition(), topic.getPath(), parameters))
                .thenApply(result -> {
                    // A null result from the partition log means the log has no such topic,
                    // reported as NoSuchTopicException.
                    if (result == null) {
                        throw new NoSuchTopicException("Topic does not exist");
                    }
                    return result;
                });
        }
    }

    @Override
    public void logSingleValueToTimeSeriesMappingMessage(String viewName) {
        // Logs with the message key for clustered servers, using the view name as the message
        // argument.
        LOG.error("TOPIC_VIEW_SINGLE_VALUE_TO_TIME_SERIES_CLUSTERED", viewName);
    }

    /**
     * Groups topics by partition id for use within one method call; the array is sized to the
     * partition count, and each partition's list is created on first add.
     */
    @NotThreadSafe
    private final class TopicsByPartition<E extends PathBinding> {

        private final ExpandableArray<List<E>> byPartition;

        TopicsByPartition() {
            byPartition = new ExpandableArray<>(partitionOwners.getPartitionCount());
        }

        List<E> get(int partition) {
            // Partitions with no topics return a shared empty list, which callers must only read.
            return byPartition.getOrDefault(partition, Collections.emptyList());
        }

        void add(E topic) {
            // The partition is derived from the topic's path with the same mapping used for
            // routing, so the grouping matches ownership lookups.
            byPartition.computeIfAbsent(partitioning.pathToPartitionId(topic.getPath()), ArrayList::new).add(topic);
        }

    }

}
