/*
 * Stands in for a file logger when nothing is persisted: every synchronous method ignores its
 * arguments, every asynchronous one returns a future already completed with null, and construction
 * marks the persisted-topics-restored readiness condition as complete because there is no file to
 * restore from.
 */
package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.api.internal.topic.BasicTopic;
import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.comms.connector.ReadinessConditions;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.persistence.file.logging.FileLogger;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * An implementation of FileLogger that does nothing.
 *
 * The persisted topics restored readiness condition is completed on construction.
 */
@Immutable
public final class NullFileLogger implements FileLogger {

    public NullFileLogger(ReadinessConditions readiness) {
        // Completed in the constructor, so the condition is met as soon as this logger exists,
        // without any restore step.
        readiness.persistedTopicsRestored().complete();
    }

    @Override
    public void addTopic(OperationType operationType, BasicTopic topic) {
    }

    @Override
    public CompletionStage<?> addTopicAsync(OperationType operationType, BasicTopic topic) {
        // An already completed future means any stage a caller chains onto it runs straight away
        // rather than waiting for a write.
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletionStage<?> addTopicsAsync(OperationType operationType, Collection<? extends BasicTopic> topics) {
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void updateValue(OperationType operationType, BasicTopic topic, IBytes data) {
    }

    @Override
    public void updateDelta(OperationType operationType, BasicTopic topic, IBytes data) {
    }

    @Override
    public CompletionStage<?> updateValueAsync(OperationType operationType, BasicTopic topic, IBytes data) {
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletionStage<?> updateDeltaAsync(OperationType operationType, BasicTopic topic, IBytes data) {
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Arguments, even a null or empty collection, are never touched, so no topic is removed and
     * nothing can fail here.
     */
    @Override
    public void removeNonReplicatedTopics(
            OperationType operationType,
            Collection<? extends BasicTopic> topics) {
    }

    @Override
    public CompletionStage<?> removeTopicsAsync(OperationType operationType, Collection<? extends BasicTopic> topics) {
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletionStage<?> removeTopicAsync(OperationType operationType, BasicTopic topic) {
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Holds no channel or buffer, so closing is a no-op and may be repeated.
     */
    @Override
    public void close() {
    }
}
