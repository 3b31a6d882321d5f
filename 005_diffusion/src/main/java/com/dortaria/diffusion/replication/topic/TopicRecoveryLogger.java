/*
 * Mirrors topic events into a cluster partition log, alongside the file log kept by the base
 * class, for replicated topics whose state or operation calls for it; other events go straight to
 * the superclass. For such an event, the topic path is mapped to a partition id.
 * PartitionOwners.updateAsync or update then supplies a generation and an update number, and
 * records built from the topic are appended to that partition's log through
 * PartitionLogOperations. The asynchronous methods also start the file write and return a stage
 * that carries the partition result once both have finished. Specifications are tracked per
 * partition in ClusterTopicSpecifications, so a specification record is written ahead of the first
 * add that uses it. Append failures surface as ClusterRepartitionException on the asynchronous
 * paths and as NotPartitionOwnerException on the synchronous update path.
 */
package com.dortaria.diffusion.replication.topic;

import com.hazelcast.core.HazelcastException;
import com.hazelcast.core.HazelcastInstanceNotActiveException;
import com.hazelcast.map.EntryProcessor;
import com.hazelcast.spi.exception.PartitionMigratingException;
import com.dortaria.diffusion.api.internal.topic.BasicTopic;
import com.dortaria.diffusion.api.internal.topic.NotPartitionOwnerException;
import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.client.features.ClusterRepartitionException;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.data.TimeSeriesTopic;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.persistence.PersistenceTopicSpecifications;
import com.dortaria.diffusion.persistence.file.logging.FileLogger;
import com.dortaria.diffusion.persistence.records.AddAndSetTopicRecord;
import com.dortaria.diffusion.persistence.records.AddTopicRecord;
import com.dortaria.diffusion.persistence.records.PersistenceRecord;
import com.dortaria.diffusion.persistence.records.RemoveTopicRecord;
import com.dortaria.diffusion.persistence.records.TopicSpecificationRecord;
import com.dortaria.diffusion.persistence.records.UpdateTopicRecord;
import com.dortaria.diffusion.replication.BasicRecoveryLogger;
import com.dortaria.diffusion.replication.partitions.PartitionOwners;
import com.dortaria.diffusion.replication.topic.log.AppendRecord;
import com.dortaria.diffusion.replication.topic.log.AppendRecords;
import com.dortaria.diffusion.replication.topic.log.MarkPartitionFileRecoveryComplete;
import com.dortaria.diffusion.replication.topic.log.PartitionLog;
import com.dortaria.diffusion.replication.topic.log.PartitionLogOperations;
import com.dortaria.diffusion.replication.topic.log.TopicPartitioning;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;
import com.dortaria.diffusion.topics.views.TimeSeriesSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;

/**
 * Logger that forwards events to partition logs before invoking delegate methods.
 */
public final class TopicRecoveryLogger extends BasicRecoveryLogger {

    /**
     * At info and warn level the message argument is a key such as
     * CLUSTERING_FAILED_TO_APPEND_TO_PARTITION_LOG, followed by the operand and partition as its
     * arguments.
     */
    private static final Logger LOG = I18nLogger.getLogger(TopicRecoveryLogger.class);

    /**
     * Per-partition specification registries. The code treats a negative result from put as
     * needing a TopicSpecificationRecord written first, and it uses the absolute value as the id
     * in every record.
     */
    private final ClusterTopicSpecifications topicSpecifications;
    /**
     * Maps a topic path to the partition whose log receives that topic's records; every
     * topic-based append derives its partition this way.
     */
    private final TopicPartitioning partitioning;

    // Is updating with a value (literal payload)
    private static final UpdateTopicRecordConstructor UPDATE_VALUE_RECORD_CONSTRUCTOR =
        (operationType, generation, topic, data) ->
        new UpdateTopicRecord(operationType, topic.getTopicState(), generation, topic.getTopicId(),
            UpdateTopicRecord.UpdateType.VALUE, data);

    // Is updating with a delta (binary delta)
    private static final UpdateTopicRecordConstructor UPDATE_DELTA_RECORD_CONSTRUCTOR =
        (operationType, generation, topic, data) ->
        new UpdateTopicRecord(operationType, topic.getTopicState(), generation, topic.getTopicId(),
            UpdateTopicRecord.UpdateType.DELTA, data);

    /**
     * Constructor.
     *
     * @param topicSpecifications the {@link ClusterTopicSpecifications}
     * @param partitionOwners the {@link PartitionOwners}
     * @param partitionLogOperations the {@link PartitionLogOperations}
     * @param partitioning the {@link TopicPartitioning}
     * @param fileLogger the {@link FileLogger}
     */
    public TopicRecoveryLogger(
            ClusterTopicSpecifications topicSpecifications,
            PartitionOwners partitionOwners,
            PartitionLogOperations partitionLogOperations,
            TopicPartitioning partitioning,
            FileLogger fileLogger) {
        // The superclass holds the owners, log operations and file logger, reached here through
        // getPartitionOwners, getPartitionLogOperations and the log...ToFile methods.
        super(partitionOwners, partitionLogOperations, fileLogger);
        this.topicSpecifications = topicSpecifications;
        this.partitioning = partitioning;
    }

    /**
     * True only for a replicated topic that is either being promoted from file recovery
     * (FILE_TO_CLUSTER) or is in APPLICATION state. For example, a replicated topic in CLUSTER
     * state under any other operation type gives false.
     */
    private static boolean shouldLogToCluster(OperationType operationType, BasicTopic topic) {
        return topic.isReplicated() &&
                (operationType == OperationType.FILE_TO_CLUSTER || topic.getTopicState() == TopicState.APPLICATION);
    }

    @Override
    public void addTopic(OperationType operationType, BasicTopic topic) {
        // The synchronous add has no partition log path, so a topic that needs one is rejected
        // before the superclass sees it; such topics must go through addTopicAsync.
        if (shouldLogToCluster(operationType, topic)) {
            throw new UnsupportedOperationException("addTopic() does not support the partition log: " + topic);
        }
        super.addTopic(operationType, topic);
    }

    /**
     * Builds the entry processor that appends an add for one topic. For non-time-series topics, a
     * new specification gives one AppendRecords of specification then add, and a known one gives a
     * single AppendRecord. For example, put returning -4 writes specification 4 followed by an add
     * naming 4.
     */
    private EntryProcessor<Integer, PartitionLog, PartitionLog.AppendResult> addTopicProcessor(OperationType operationType, int partitionId, int generation, int update,
                                                                                               BasicTopic topic, IBytes value) {
        // Time series topics always take the multi-value form, so an initial value becomes a
        // separate VALUE update record rather than an AddAndSetTopicRecord.
        if (topic.getTopicType() == TopicType.TIME_SERIES) {
            return addTopicAndValuesProcessor(operationType, partitionId, generation, update, topic, listOfOptional(value));
        }

        final TopicState topicState = topic.getTopicState();
        final InternalTopicSpecification<?> specification = topic.getTopicSpecification();

        final PersistenceTopicSpecifications specifications =
                topicSpecifications.get(partitionId);

        // The sign decides the record shape below, while Math.abs gives the id used in both
        // records.
        int specificationId = specifications.put(specification);

        final AddTopicRecord addTopic =
                createAddTopicRecord(operationType, topicState, generation, Math.abs(specificationId), topic, value);

        if (specificationId >= 0) {
            return new AppendRecord(generation, update, addTopic);
        } else {
            return new AppendRecords(
                generation,
                update,
                Arrays.asList(
                    // Add the topic specification
                    new TopicSpecificationRecord(operationType, topicState, generation, Math.abs(specificationId), specification),
                    addTopic));
        }
    }

    /**
     * Static and shared by the single-topic and promotion paths, so both pick between a plain add
     * and an add-and-set in the same way.
     */
    private static AddTopicRecord createAddTopicRecord(OperationType operationType, TopicState topicState,
            int generation, int specificationId, BasicTopic topic, IBytes value) {
        // A null value, or a topic that retains no value, gives a plain add. Otherwise the add and
        // the initial value travel in one record.
        return
            value == null || !topic.getTopicSpecification().retainsValue() ?
                new AddTopicRecord(operationType, topicState, generation, topic.getTopicId(),
                    generation, specificationId, topic.getPath()) :
                new AddAndSetTopicRecord(operationType, topicState, generation, topic.getTopicId(),
                    generation, specificationId, topic.getPath(), value);
    }

    /**
     * Appends an add followed by one VALUE update per value, in list order. A single AppendRecord
     * is used only when the list is empty and the specification is known. Otherwise the records
     * are an optional specification, the add, then the values; for example, a new specification
     * with two values gives four records.
     */
    private EntryProcessor<Integer, PartitionLog, PartitionLog.AppendResult> addTopicAndValuesProcessor(OperationType operationType,
            int partitionId, int generation, int update, BasicTopic topic, List<IBytes> values) {

        final TopicState topicState = topic.getTopicState();
        final InternalTopicSpecification<?> specification = topic.getTopicSpecification();

        final PersistenceTopicSpecifications specifications =
                topicSpecifications.get(partitionId);

        final int specificationId = specifications.put(specification);

        final AddTopicRecord addTopic =
                new AddTopicRecord(operationType, topicState, generation, topic.getTopicId(), generation, Math.abs(specificationId), topic.getPath());

        if (values.isEmpty() && specificationId >= 0) {
            return new AppendRecord(generation, update, addTopic);
        } else {
            // Sized for every value plus the specification and add records.
            List<PersistenceRecord> records = new ArrayList<>(values.size() + 2);

            if (specificationId < 0) {
                // Add the topic specification
                records.add(new TopicSpecificationRecord(operationType, topicState, generation, Math.abs(specificationId), specification));
            }
            // Add the topic
            records.add(addTopic);
            // Add the values
            for (IBytes value: values) {
                records.add(new UpdateTopicRecord(operationType, topicState, generation, topic.getTopicId(),
                        UpdateTopicRecord.UpdateType.VALUE, value));
            }
            return new AppendRecords(generation, update, records);
        }
    }

    @Override
    public CompletionStage<?> addTopicAsync(OperationType operationType,
            BasicTopic topic,
            IBytes value,
            Runnable afterAction) {
        // Topics needing no cluster record are handled entirely by the superclass.
        if (!shouldLogToCluster(operationType, topic)) {
            return super.addTopicAsync(operationType, topic, value, afterAction);
        }

        // Adds, updates and removals of the same path all map to this partition, so they land in
        // one log.
        final int partitionId = partitioning.pathToPartitionId(topic.getPath());

        // PartitionOwners supplies g and u when it runs the append, and afterAction is handed to
        // updateAsync with it. The file write is started after updateAsync is called, and the
        // returned stage waits for both but keeps the partition value.
        return combineFileResult(
                getPartitionOwners().updateAsync(partitionId,
                        (g, u) -> logAddTopicAsync(operationType, partitionId, topic, g, u, value),
                        afterAction),
                logAddToFile(operationType, topic, value));
    }

    @Override
    public CompletionStage<?> addMappingRecord(OperationType operationType,
            TopicState oldState,
            BasicTopic topic,
            Runnable afterAction) {
        // Only a replicated topic leaving a state whose requiresClusterMappingRecord is true gets
        // a partition record; every other case goes to the superclass.
        if (!shouldLogToCluster(operationType, topic) || !oldState.requiresClusterMappingRecord()) {
            return super.addMappingRecord(operationType, oldState, topic, afterAction);
        }

        final int partitionId = partitioning.pathToPartitionId(topic.getPath());

        // The mapping is logged as an add with a null value. For ordinary topics that becomes a
        // plain AddTopicRecord. For a time series topic it becomes a lone add unless a
        // specification record is needed first.
        return combineFileResult(
                getPartitionOwners().updateAsync(partitionId,
                        (g, u) -> logAddTopicAsync(operationType, partitionId, topic, g, u, null),
                        afterAction),
                logMappingRecordToFile(operationType, oldState, topic));
    }

    @Override
    public CompletionStage<?> addMappingRecord(OperationType operationType, TopicState oldState, BasicTopic topic) {
        // Same as the overload above, except that no afterAction is passed to updateAsync.
        if (!shouldLogToCluster(operationType, topic) || !oldState.requiresClusterMappingRecord()) {
            return super.addMappingRecord(operationType, oldState, topic);
        }

        final int partitionId = partitioning.pathToPartitionId(topic.getPath());

        return combineFileResult(
                getPartitionOwners().updateAsync(partitionId,
                        (g, u) -> logAddTopicAsync(operationType, partitionId, topic, g, u, null)),
                logMappingRecordToFile(operationType, oldState, topic));
    }


    @Override
    public CompletionStage<?> promoteFileRecoveredTopicsToCluster(OperationType operationType,
            List<? extends BasicTopic> topics,
            Runnable afterAction) {

        // Promotion is meant only for the file-to-cluster operation; this check runs only with
        // assertions enabled.
        assert operationType == OperationType.FILE_TO_CLUSTER : operationType;

        // Nothing to append, so an already completed stage is returned and no file mapping records
        // are written.
        if (topics.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }

        // The whole batch goes to the first topic's partition, so callers must pass topics that
        // share one partition.
        final BasicTopic first = topics.get(0);
        final int partitionId = partitioning.pathToPartitionId(first.getPath());

        return combineFileResult(
                getPartitionOwners().updateAsync(partitionId, (g,u) -> {
                    final List<PersistenceRecord> records =
                            topics.stream()
                                    .filter(t -> {
                                        assert partitioning.pathToPartitionId(t.getPath()) == partitionId;
                                        return true;
                                    })
                                    .flatMap(t -> addTopicRecords(operationType, partitionId, g, t))
                                    .collect(Collectors.toList());
                    // One AppendRecords covers the whole batch, and failures name the batch by
                    // count, for example "Promotion of 3 topics".
                    return logAndTranslateHazelcastExceptions(
                            getPartitionLogOperations().appendAsync(partitionId, new AppendRecords(g, u, records)),
                            "Promotion of " + topics.size() + " topics", partitionId);
                }, afterAction),
                logMappingRecordsToFile(operationType, topics));
    }

    /**
     * Rebuilds one topic in the log from its current content. A time series topic contributes its
     * specification if new, an add, and one VALUE update per event from allEvents. Any other topic
     * contributes an optional specification and an add carrying its retained value when present
     * and retained.
     */
    private Stream<PersistenceRecord> addTopicRecords(OperationType operationType, int partitionId,
            int generation, BasicTopic topic) {

        final TopicState topicState = topic.getTopicState();
        final InternalTopicSpecification<?> specification = topic.getTopicSpecification();

        final PersistenceTopicSpecifications specifications =
            topicSpecifications.get(partitionId);

        int specificationId = specifications.put(specification);

        if (topic instanceof TimeSeriesTopic) {
            List<IBytes> values =
                ((TimeSeriesSource)topic).allEvents().collect(Collectors.toList());

            final List<PersistenceRecord> records = new ArrayList<>(values.size() + 2);

            if (specificationId < 0) {
                records.add(new TopicSpecificationRecord(operationType, topicState, generation, Math.abs(specificationId), specification));
            }

            // Add the topic
            records.add(
                new AddTopicRecord(operationType, topicState, generation, topic.getTopicId(), generation, Math.abs(specificationId), topic.getPath()));

            // Add the values
            for (IBytes value: values) {
                records.add(new UpdateTopicRecord(operationType, topicState, generation, topic.getTopicId(), UpdateTopicRecord.UpdateType.VALUE, value));
            }

            return records.stream();
        }
        else {
            // Every non-time-series topic reaching here is cast to UniversalTopic; any other type
            // fails the cast with ClassCastException.
            final IBytes value = ((UniversalTopic)topic).getRetainedBinaryValue();

            final AddTopicRecord addTopic =
                    createAddTopicRecord(operationType, topicState, generation, Math.abs(specificationId), topic, value);

            if (specificationId < 0) {
                return Stream.of(
                    // Add the topic specification
                    new TopicSpecificationRecord(operationType, topicState, generation, Math.abs(specificationId), specification),
                    addTopic);
            }

            return Stream.of(addTopic);
        }
    }


    /**
     * Turns a possibly null value into a list of zero or one element for the time series add path.
     */
    private static List<IBytes> listOfOptional(IBytes bytes) {
        return
            bytes == null ?
                Collections.emptyList() :
                Collections.singletonList(bytes);
    }

    /**
     * Builds the add processor for the generation and update that PartitionOwners supplied,
     * appends it to the partition, and maps any non-success outcome to
     * ClusterRepartitionException.
     */
    private CompletionStage<PartitionLog.AppendResult> logAddTopicAsync(
            OperationType operationType,
            int partitionId,
            BasicTopic topic,
            int generation,
            int update,
            IBytes value) {
        final EntryProcessor<Integer, PartitionLog, PartitionLog.AppendResult> operation =
                addTopicProcessor(operationType, partitionId, generation, update, topic, value);
        return logAndTranslateHazelcastExceptions(
                getPartitionLogOperations().appendAsync(partitionId, operation), topic, partitionId);
    }

    /**
     * operand appears only in log and exception text; callers pass either a topic or a description
     * string.
     */
    private static CompletionStage<PartitionLog.AppendResult> logAndTranslateHazelcastExceptions(CompletionStage<PartitionLog.AppendResult> original, Object operand, int partitionId) {
        // Every outcome other than SUCCESS becomes a ClusterRepartitionException, whether it is a
        // non-success result or a failure. When e is set, r is null, so the SUCCESS test cannot
        // pass. Passing Runnable::run as the executor runs the handler on whichever thread
        // completes the append, a Hazelcast response thread, which may make no remote call; the
        // stages that follow (the next append) continue on the default asynchronous executor.
        return original.handleAsync(
            (r,e) -> {
                if (r == PartitionLog.AppendResult.SUCCESS) {
                    return r;
                }
                else {
                    if (e != null) {
                        // Shutdown is expected, so it gets debug only; migration is logged at info
                        // without a stack trace, and anything else at warn with the exception.
                        if (e instanceof HazelcastInstanceNotActiveException) {
                            LOG.debug("Failed to log {} because the local server is shutting down", operand);
                        }
                        else if (e instanceof PartitionMigratingException) {
                            LOG.info(
                                "CLUSTERING_FAILED_TO_APPEND_TO_PARTITION_LOG",
                                operand, partitionId);
                        }
                        else {
                            LOG.warn(
                                "CLUSTERING_FAILED_TO_APPEND_TO_PARTITION_LOG",
                                operand, partitionId, e);
                        }

                        // The Hazelcast failure is kept as the cause, so callers can still inspect
                        // it.
                        throw new ClusterRepartitionException("Hazelcast exception when logging to partition " + partitionId + " for " + operand, e);
                    }
                    else {
                        // A non-success result has no exception, so the result itself names the
                        // problem, for example "NOT_OWNER when logging to partition 7 for ...".
                        throw new ClusterRepartitionException(r + " when logging to partition " + partitionId + " for " + operand);
                    }
                }
            },
            Runnable::run
        ).thenApplyAsync(
                Function.identity());
    }

    @Override
    public void removeNonReplicatedTopics(OperationType operationType, Collection<? extends BasicTopic> topics) {
        // Every topic is checked before the superclass removes any. One replicated APPLICATION or
        // CLUSTER topic therefore rejects the whole call, and nothing is removed.
        for (BasicTopic topic: topics) {
            if (topic.isReplicated() && shouldLogRemovalToCluster(topic)) {
                throw new IllegalStateException("Cannot remove topic in unexpected state: " + topic);
            }
        }
        super.removeNonReplicatedTopics(operationType, topics);
    }

    /**
     * Fills removalsToLog with the replicated topics whose state needs a cluster removal record.
     * It returns the first one's partition, or null when there are none, which callers take as the
     * signal to skip the partition log.
     */
    private Integer selectRemovalsToLogToCluster(
            Collection<? extends BasicTopic> topics,
            Collection<BasicTopic> removalsToLog) {
        Integer partition = null;
        for (BasicTopic topic: topics) {
            if (topic.isReplicated() && shouldLogRemovalToCluster(topic)) {
                removalsToLog.add(topic);
                String path = topic.getPath();
                if (partition == null) {
                    partition = partitioning.pathToPartitionId(path);
                } else {
                    // Checked only with assertions enabled; callers must keep each batch within
                    // one partition.
                    assert partitioning.pathToPartitionId(path) == partition :
                        "Batch topic removal logging must remove from a single partition";
                }
            }
        }
        return partition;
    }

    /**
     * Unlike shouldLogToCluster, this ignores the operation type and also accepts CLUSTER state,
     * so removing a cluster-held topic is logged under any operation.
     */
    private static boolean shouldLogRemovalToCluster(BasicTopic topic) {
        final TopicState topicState = topic.getTopicState();
        return
            topicState == TopicState.APPLICATION ||
            topicState == TopicState.CLUSTER;
    }

    /**
     * A CLUSTER topic's removal is preceded by its specification, if new in this partition, and an
     * AddTopicRecord, so the log holds an add for the topic before the removal. An APPLICATION
     * topic gets only the RemoveTopicRecord. For example, a CLUSTER topic with a new specification
     * adds three records.
     */
    private static void addRemovalRecords(
            List<PersistenceRecord> records,
            OperationType operationType,
            PersistenceTopicSpecifications specifications,
            BasicTopic topic,
            int generation) {
        final int topicId = topic.getTopicId();
        final TopicState topicState = topic.getTopicState();
        if (topicState == TopicState.CLUSTER) {
            InternalTopicSpecification<?> specification = topic.getTopicSpecification();
            int specificationId = specifications.put(specification);
            if (specificationId < 0) {
                // Add the topic specification
                records.add(new TopicSpecificationRecord(operationType, topicState, generation, -specificationId, specification));
            }
            records.add(new AddTopicRecord(operationType, topicState, generation, topicId, generation, Math.abs(specificationId), topic.getPath()));
        }
        records.add(new RemoveTopicRecord(operationType, topicState, generation, topicId));
    }

    @Override
    public void updateValue(OperationType operationType, BasicTopic topic, IBytes value) throws NotPartitionOwnerException {
        // The cluster append comes first. If it throws NotPartitionOwnerException, the superclass
        // update is never called.
        logUpdateTopic(UPDATE_VALUE_RECORD_CONSTRUCTOR, operationType, topic, value);
        super.updateValue(operationType, topic, value);
    }

    @Override
    public void updateDelta(OperationType operationType, BasicTopic topic, IBytes data) throws NotPartitionOwnerException {
        // Same ordering as updateValue, but with the DELTA record constructor.
        logUpdateTopic(UPDATE_DELTA_RECORD_CONSTRUCTOR, operationType, topic, data);
        super.updateDelta(operationType, topic, data);
    }


    /**
     * Synchronous append of one update record, skipped for topics needing no cluster record or
     * whose specification retains no value. It returns normally only on SUCCESS. A non-success
     * result or a caught Hazelcast failure ends in NotPartitionOwnerException, while other runtime
     * exceptions propagate unchanged.
     */
    private void logUpdateTopic(
            UpdateTopicRecordConstructor recordConstructor,
            OperationType operationType,
            BasicTopic topic,
            IBytes data) throws NotPartitionOwnerException {
        if (!shouldLogToCluster(operationType, topic) || !topic.getTopicSpecification().retainsValue()) {
            return;
        }

        final String path = topic.getPath();
        final int partitionId = partitioning.pathToPartitionId(path);

        try {
            // update blocks until the append returns its AppendResult. The record is built with
            // the generation supplied here, using the value or delta constructor chosen by the
            // caller.
            PartitionLog.AppendResult result = getPartitionOwners().update(partitionId,
                    (generation, update) ->
                            getPartitionLogOperations().append(
                                    partitionId,
                                    new AppendRecord(
                                            generation,
                                            update,
                                            recordConstructor.create(operationType, generation, topic, data))));

            if (result == PartitionLog.AppendResult.SUCCESS) {
                return;
            }
        }
        catch (HazelcastInstanceNotActiveException e) {
            // Shutdown is expected, so it is logged at debug only; it still ends in the exception
            // below.
            LOG.debug("Failed to complete logging update of {} because the local server is shutting down", topic);
        }
        catch (PartitionMigratingException e) {
            // Migration is logged at info without a stack trace, while the general Hazelcast case
            // below is logged at warn with the exception.
            LOG.info(
                "CLUSTERING_FAILED_TO_APPEND_TO_PARTITION_LOG2",
                "Update", topic, partitionId);
        }
        catch (HazelcastException e) {
            LOG.warn(
                "CLUSTERING_FAILED_TO_APPEND_TO_PARTITION_LOG2",
                "Update", topic, partitionId, e);
        }

        // Reached for any non-success result as well as the caught failures, so callers see one
        // exception type for both.
        throw new NotPartitionOwnerException("Not owner of partition for path " + path);
    }

    @Override
    public CompletionStage<?> updateValueAsync(OperationType operationType,
            BasicTopic topic,
            IBytes value,
            Runnable afterAction) {
        // logValueToFile runs when its argument is evaluated, before the cluster check, so the
        // file write happens whether or not the partition log is used.
        return logUpdateTopicAsync(UPDATE_VALUE_RECORD_CONSTRUCTOR, operationType, topic, value,
            logValueToFile(operationType, topic, value),
            afterAction);
    }

    @Override
    public CompletionStage<?> updateDeltaAsync(OperationType operationType,
            BasicTopic topic,
            IBytes data,
            Runnable afterAction) {
        // As for values, the delta reaches the file log before logUpdateTopicAsync decides about
        // the partition log.
        return logUpdateTopicAsync(UPDATE_DELTA_RECORD_CONSTRUCTOR, operationType, topic, data,
            logDeltaToFile(operationType, topic, data),
            afterAction);
    }

    /**
     * Without the partition log, afterAction runs at once on the calling thread and the file stage
     * is returned as is. Otherwise afterAction goes to updateAsync with the append, and the two
     * stages are combined.
     */
    private CompletionStage<?> logUpdateTopicAsync(
        UpdateTopicRecordConstructor recordConstructor,
        OperationType operationType,
        BasicTopic topic,
        IBytes data,
        CompletionStage<?> fileLoggingResult,
        Runnable afterAction) {

        if (!shouldLogToCluster(operationType, topic) || !topic.getTopicSpecification().retainsValue()) {
            afterAction.run();
            return fileLoggingResult;
        }

        final int partitionId = partitioning.pathToPartitionId(topic.getPath());

        return combineFileResult(
                getPartitionOwners()
                        .updateAsync(partitionId,
                                (g, u) -> logAndTranslateHazelcastExceptions(getPartitionLogOperations()
                                        .appendAsync(
                                                partitionId,
                                                new AppendRecord(g, u,
                                                        recordConstructor.create(operationType, g, topic, data))),
                                        topic, partitionId),
                                afterAction),
                fileLoggingResult);
    }

    @Override
    public CompletionStage<?> removeTopicsAsync(
            OperationType operationType,
            Collection<? extends BasicTopic> topics,
            Runnable beforeAction) {

        // Sized for the case where every topic is logged to the cluster.
        List<BasicTopic> removalsToLogToCluster = new ArrayList<>(topics.size());
        Integer optionalPartitionId = selectRemovalsToLogToCluster(topics, removalsToLogToCluster);
        // A null partition means no topic in the batch needs a cluster removal record.
        if (optionalPartitionId == null) {
            LOG.trace("Topics removed but not logging any removals to the cluster");
            return super.removeTopicsAsync(operationType, topics, beforeAction);
        }

        LOG.trace("Logging removal of {} to cluster", removalsToLogToCluster);

        final int partitionId = optionalPartitionId;

        // beforeAction is queued in the partition's after-action order before the append is
        // requested. Unlike removeTopicAsync, the returned stage here does not wait for it.
        getPartitionOwners().executeInAfterActionOrder(partitionId, beforeAction);

        // The file log receives every topic in the batch, while the partition log receives only
        // the selected removals, all in one AppendRecords under generation g.
        return combineFileResult(
            getPartitionOwners().updateAsync(partitionId,
                (g,u) -> {
                    final PersistenceTopicSpecifications specifications =
                        topicSpecifications.get(partitionId);
                    // Two per topic covers the add and removal of CLUSTER topics; the list grows
                    // if specification records are needed too.
                    final List<PersistenceRecord> records = new ArrayList<>(removalsToLogToCluster.size() * 2);
                    for (BasicTopic topic: removalsToLogToCluster) {
                        addRemovalRecords(records, operationType, specifications, topic, g);
                    }

                    return logAndTranslateHazelcastExceptions(
                        getPartitionLogOperations()
                            .appendAsync(partitionId, new AppendRecords(g, u, records)),
                        "Removal of " + removalsToLogToCluster.size() + " topics",
                        partitionId);
                }),
            logRemovesToFile(operationType, topics));
    }

    @Override
    public CompletionStage<?> removeTopicAsync(
            OperationType operationType,
            BasicTopic topic,
            Runnable beforeAction) {

        // As in the batch form, only replicated topics have their removal logged to the cluster.
        if (!topic.isReplicated() || !shouldLogRemovalToCluster(topic)) {
            // Topics with no cluster removal record go entirely to the superclass.
            return super.removeTopicAsync(operationType, topic, beforeAction);
        }

        final int partitionId = partitioning.pathToPartitionId(topic.getPath());

        // beforeAction is queued in after-action order for the partition before the append is
        // requested, as in the batch removal. The removal completes once it has run, as it does
        // where there is no partition log, so what follows the removal comes after earlier updates.
        final CompletionStage<?> beforeActionRun = getPartitionOwners().executeInAfterActionOrder(partitionId, beforeAction);

        return combineFileResult(
                getPartitionOwners().updateAsync(partitionId,
                        (g,u) -> {
                            // Holds one to three records, depending on the topic state and whether
                            // its specification is new.
                            final List<PersistenceRecord> records = new ArrayList<>();
                            addRemovalRecords(records, operationType, topicSpecifications.get(partitionId), topic, g);
                            return logAndTranslateHazelcastExceptions(
                                    getPartitionLogOperations()
                                            .appendAsync(partitionId, new AppendRecords(g, u, records)),
                                    topic,
                                    partitionId);
                        }),
                logRemoveToFile(operationType, topic))
            .thenCombine(beforeActionRun, (r, x) -> r);
    }

    @Override
    public void executeInAfterActionOrderAsync(OperationType operationType, BasicTopic topic, Runnable afterAction) {
        // A topic with no cluster record has no partition ordering to respect, so afterAction runs
        // immediately on the calling thread.
        if (!shouldLogToCluster(operationType, topic)) {
            afterAction.run();
        }
        else {
            getPartitionOwners().executeInAfterActionOrder(partitioning.pathToPartitionId(topic.getPath()), afterAction);
        }
    }

    /**
     * Appends a marker recording that file recovery of the partition is done, and returns true
     * only when that append reports SUCCESS. Hazelcast failures inside the callback are logged and
     * mapped to NOT_OWNER, so the caller sees false rather than an exception.
     */
    @Override
    public boolean markPartitionFileRecoveryComplete(int partition) {
        // r is typed Object because only its equality with SUCCESS matters below.
        final Object r = getPartitionOwners().update(
            partition,
            (g, u) -> {
                final MarkPartitionFileRecoveryComplete logEntry = new MarkPartitionFileRecoveryComplete(g, u);

                try {
                    return
                        getPartitionLogOperations()
                            .append(partition, logEntry);
                }
                catch (HazelcastInstanceNotActiveException e) {
                    LOG.debug("Failed to mark partition file recovery complete because the local server is shutting down");
                    return PartitionLog.AppendResult.NOT_OWNER;
                }
                catch (PartitionMigratingException e) {
                    LOG.info(
                        "CLUSTERING_FAILED_TO_APPEND_TO_PARTITION_LOG",
                        "The completion of file recovery", partition);
                    return PartitionLog.AppendResult.NOT_OWNER;
                }
                catch (HazelcastException e) {
                    LOG.warn(
                        "CLUSTERING_FAILED_TO_APPEND_TO_PARTITION_LOG",
                        "The completion of file recovery", partition, e);
                    return PartitionLog.AppendResult.NOT_OWNER;
                }
            },
            false);

        LOG.trace("markPartitionFileRecoveryComplete({}) -> {}", partition, r);

        return
            PartitionLog.AppendResult.SUCCESS == r;
    }

    /**
     * Combine the results of the partition append and the file append, keeping the partition result.
     *
     * @param partitionResult partition append result
     * @param fileResult file append result
     * @return combined completion result
     */
    private static CompletionStage<?> combineFileResult(
            CompletionStage<?> partitionResult,
            CompletionStage<?> fileResult) {
        // The combined stage completes once both complete and fails if either fails; the file
        // stage's value is dropped.
        return partitionResult.thenCombine(fileResult, (t,u)->t);
    }

    /**
     * Lets the value and delta paths share one logging routine, differing only in the UpdateType
     * written into the record.
     */
    @FunctionalInterface
    private interface UpdateTopicRecordConstructor {
        UpdateTopicRecord create(OperationType operationType, int generation, BasicTopic topic, IBytes data);
    }
}
