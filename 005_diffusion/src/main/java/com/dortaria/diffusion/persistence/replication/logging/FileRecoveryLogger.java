package com.dortaria.diffusion.persistence.replication.logging;

import com.dortaria.diffusion.api.internal.topic.BasicTopic;
import com.dortaria.diffusion.api.internal.topic.NotPartitionOwnerException;
import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.persistence.file.logging.FileLogger;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * A {@link RecoveryLogger} that logs to the persistence file only. There is
 * no cluster log to order actions against, so after and before actions run
 * at once on the calling thread.
 * <p>
 * Subclasses that also log to the cluster use the {@code log...ToFile}
 * methods for their file part.
 */
public class FileRecoveryLogger implements RecoveryLogger {

    private final FileLogger fileLogger;

    /**
     * Constructor.
     *
     * @param fileLogger the file logger
     */
    public FileRecoveryLogger(FileLogger fileLogger) {
        this.fileLogger = fileLogger;
    }

    @Override
    public void addTopic(OperationType operationType, BasicTopic topic) {
        fileLogger.addTopic(operationType, topic);
    }

    @Override
    public CompletionStage<?> addTopicAsync(
        OperationType operationType,
        BasicTopic topic,
        IBytes value,
        Runnable afterAction) {
        final CompletionStage<?> result = logAddToFile(operationType, topic, value);
        afterAction.run();
        return result;
    }

    @Override
    public CompletionStage<?> addMappingRecord(
        OperationType operationType,
        TopicState oldState,
        BasicTopic topic,
        Runnable afterAction) {
        final CompletionStage<?> result = logMappingRecordToFile(operationType, oldState, topic);
        afterAction.run();
        return result;
    }

    @Override
    public CompletionStage<?> addMappingRecord(OperationType operationType, TopicState oldState, BasicTopic topic) {
        return logMappingRecordToFile(operationType, oldState, topic);
    }

    @Override
    public CompletionStage<?> promoteFileRecoveredTopicsToCluster(
        OperationType operationType,
        List<? extends BasicTopic> topics,
        Runnable afterAction) {
        final CompletionStage<?> result = logMappingRecordsToFile(operationType, topics);
        afterAction.run();
        return result;
    }

    @Override
    public void removeNonReplicatedTopics(OperationType operationType, Collection<? extends BasicTopic> topics) {
        fileLogger.removeNonReplicatedTopics(operationType, topics);
    }

    @Override
    public void updateValue(OperationType operationType, BasicTopic topic, IBytes value)
        throws NotPartitionOwnerException {
        fileLogger.updateValue(operationType, topic, value);
    }

    @Override
    public void updateDelta(OperationType operationType, BasicTopic topic, IBytes data)
        throws NotPartitionOwnerException {
        fileLogger.updateDelta(operationType, topic, data);
    }

    @Override
    public CompletionStage<?> updateValueAsync(
        OperationType operationType,
        BasicTopic topic,
        IBytes value,
        Runnable afterAction) {
        final CompletionStage<?> result = logValueToFile(operationType, topic, value);
        afterAction.run();
        return result;
    }

    @Override
    public CompletionStage<?> updateDeltaAsync(
        OperationType operationType,
        BasicTopic topic,
        IBytes data,
        Runnable afterAction) {
        final CompletionStage<?> result = logDeltaToFile(operationType, topic, data);
        afterAction.run();
        return result;
    }

    @Override
    public CompletionStage<?> removeTopicsAsync(
        OperationType operationType,
        Collection<? extends BasicTopic> topics,
        Runnable beforeAction) {
        beforeAction.run();
        return logRemovesToFile(operationType, topics);
    }

    @Override
    public CompletionStage<?> removeTopicAsync(OperationType operationType, BasicTopic topic, Runnable beforeAction) {
        beforeAction.run();
        return logRemoveToFile(operationType, topic);
    }

    @Override
    public void executeInAfterActionOrderAsync(OperationType operationType, BasicTopic topic, Runnable afterAction) {
        afterAction.run();
    }

    /**
     * The file is not partitioned, so there is no partition ownership to
     * lose.
     */
    @Override
    public boolean markPartitionFileRecoveryComplete(int partition) {
        return true;
    }

    /**
     * Logs an added topic to the file, then its initial value, if any, as a VALUE update: the
     * file's compaction takes no add-and-set records.
     */
    protected final CompletionStage<?> logAddToFile(OperationType operationType, BasicTopic topic, IBytes value) {
        final CompletionStage<?> added = fileLogger.addTopicAsync(operationType, topic);
        if (value == null) {
            return added;
        }
        return added.thenCombine(fileLogger.updateValueAsync(operationType, topic, value), (a, b) -> null);
    }

    /**
     * Logs the mapping of a topic to the file, if its old state needs one.
     */
    protected final CompletionStage<?> logMappingRecordToFile(
        OperationType operationType,
        TopicState oldState,
        BasicTopic topic) {
        if (oldState.requiresFileMappingRecord()) {
            return fileLogger.addTopicAsync(operationType, topic);
        }
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Logs the mappings of topics promoted from file recovery to the file. They were restored from
     * the file, so each needs one, although the caller has already moved them on to CLUSTER.
     */
    protected final CompletionStage<?> logMappingRecordsToFile(
        OperationType operationType,
        Collection<? extends BasicTopic> topics) {
        return fileLogger.addTopicsAsync(operationType, topics);
    }

    protected final CompletionStage<?> logValueToFile(OperationType operationType, BasicTopic topic, IBytes value) {
        return fileLogger.updateValueAsync(operationType, topic, value);
    }

    protected final CompletionStage<?> logDeltaToFile(OperationType operationType, BasicTopic topic, IBytes data) {
        return fileLogger.updateDeltaAsync(operationType, topic, data);
    }

    protected final CompletionStage<?> logRemovesToFile(
        OperationType operationType,
        Collection<? extends BasicTopic> topics) {
        return fileLogger.removeTopicsAsync(operationType, topics);
    }

    protected final CompletionStage<?> logRemoveToFile(OperationType operationType, BasicTopic topic) {
        return fileLogger.removeTopicAsync(operationType, topic);
    }
}
