package com.dortaria.diffusion.persistence.file.logging;

import com.dortaria.diffusion.api.internal.topic.BasicTopic;
import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.Collection;
import java.util.concurrent.CompletionStage;

/**
 * Interface for logging topic operations to the persistence file.
 */
public interface FileLogger {

    /**
     * Logs an add topic event to the file.
     *
     * @param operationType the operation type
     * @param topic topic for which the add topic operation is being logged
     */
    void addTopic(OperationType operationType, BasicTopic topic);

    /**
     * Logs an update to the topic to the file.
     *
     * @param operationType the operation type
     * @param topic topic for which the update operation is being logged
     * @param value value being set on the topic
     */
    void updateValue(OperationType operationType, final BasicTopic topic, IBytes value);

    /**
     * Logs an update to the topic to the file.
     *
     * @param operationType the operation type
     * @param topic topic for which the update operation is being logged
     * @param delta delta being set on the topic
     */
    void updateDelta(OperationType operationType, final BasicTopic topic, IBytes delta);

    /**
     * Asynchronously logs an add topic event to the file.
     *
     * @param operationType the operation type
     * @param topic topic for which the add topic operation is being logged
     * @return completion stage that will be completed when the add topic operation is written to file
     */
    CompletionStage<?> addTopicAsync(final OperationType operationType, BasicTopic topic);

    /**
     * Asynchronously logs a collection of topics to be added to the file.
     *
     * @param operationType the operation type
     * @param topics collection of topics for which the add topic operation is being logged
     * @return completion stage that will be completed when the add topic operation is written to file
     */
    CompletionStage<?> addTopicsAsync(OperationType operationType, Collection<? extends BasicTopic> topics);

    /**
     * Asynchronously logs an update to topic to file.
     *
     * @param operationType the operation type
     * @param topic topic for which the update operation is being logged
     * @param value value being set on the topic
     * @return completion stage that will be completed when the update operation is written to file
     */
    CompletionStage<?> updateValueAsync(OperationType operationType, BasicTopic topic, IBytes value);

    /**
     * Asynchronously logs an update to topic to file.
     *
     * @param operationType the operation type
     * @param topic topic for which the update operation is being logged
     * @param delta delta being set on the topic
     * @return completion stage that will be completed when the update operation is written to file
     */
    CompletionStage<?> updateDeltaAsync(OperationType operationType, BasicTopic topic, IBytes delta);

    /**
     * Logs a collection of topics to be removed to the file, excluding those that were replicated.
     *
     * @param operationType the operation type
     * @param topics collection of topics for which the remove topic operation is being logged
     */
    void removeNonReplicatedTopics(final OperationType operationType, Collection<? extends BasicTopic> topics);

    /**
     * Asynchronously logs a collection of topics to be removed to the file.
     *
     * @param operationType the operation type
     * @param topics collection of topics for which the remove topic operation is being logged
     * @return completion stage that will be completed when the topic removal is written to file
     */
    CompletionStage<?> removeTopicsAsync(OperationType operationType, Collection<? extends BasicTopic> topics);

    /**
     * Asynchronously logs a topic to be removed from the file.
     *
     * @param operationType the operation type
     * @param topic topic for which the remove topic operation is being logged
     * @return completion stage that will be completed when the topic removal is written to file
     */
    CompletionStage<?> removeTopicAsync(OperationType operationType, BasicTopic topic);

    /**
     * Closes the file.
     */
    void close();
}
