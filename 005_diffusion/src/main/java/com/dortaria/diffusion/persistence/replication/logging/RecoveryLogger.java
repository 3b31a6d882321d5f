package com.dortaria.diffusion.persistence.replication.logging;

import com.dortaria.diffusion.api.internal.topic.BasicTopic;
import com.dortaria.diffusion.api.internal.topic.NotPartitionOwnerException;
import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletionStage;

/**
 * Logs changes to topics so that they can be recovered: to the persistence
 * file and, where the server is clustered, to the cluster's partition logs.
 * <p>
 * An after action runs once the change is ordered in its log; a before
 * action runs before the change is logged.
 */
public interface RecoveryLogger {

    void addTopic(OperationType operationType, BasicTopic topic);

    CompletionStage<?> addTopicAsync(OperationType operationType, BasicTopic topic, IBytes value, Runnable afterAction);

    CompletionStage<?> addMappingRecord(
        OperationType operationType,
        TopicState oldState,
        BasicTopic topic,
        Runnable afterAction);

    CompletionStage<?> addMappingRecord(OperationType operationType, TopicState oldState, BasicTopic topic);

    /**
     * Logs topics recovered from file as now held by the cluster.
     */
    CompletionStage<?> promoteFileRecoveredTopicsToCluster(
        OperationType operationType,
        List<? extends BasicTopic> topics,
        Runnable afterAction);

    void removeNonReplicatedTopics(OperationType operationType, Collection<? extends BasicTopic> topics);

    void updateValue(OperationType operationType, BasicTopic topic, IBytes value) throws NotPartitionOwnerException;

    void updateDelta(OperationType operationType, BasicTopic topic, IBytes data) throws NotPartitionOwnerException;

    CompletionStage<?> updateValueAsync(OperationType operationType, BasicTopic topic, IBytes value, Runnable afterAction);

    CompletionStage<?> updateDeltaAsync(OperationType operationType, BasicTopic topic, IBytes data, Runnable afterAction);

    CompletionStage<?> removeTopicsAsync(
        OperationType operationType,
        Collection<? extends BasicTopic> topics,
        Runnable beforeAction);

    CompletionStage<?> removeTopicAsync(OperationType operationType, BasicTopic topic, Runnable beforeAction);

    /**
     * Runs an action in the order of the after actions of the topic's log.
     */
    void executeInAfterActionOrderAsync(OperationType operationType, BasicTopic topic, Runnable afterAction);

    /**
     * Logs that file recovery of a partition has finished.
     *
     * @return false if the partition is no longer owned by this server
     */
    boolean markPartitionFileRecoveryComplete(int partition);
}
