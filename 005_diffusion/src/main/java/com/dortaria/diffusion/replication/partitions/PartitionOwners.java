package com.dortaria.diffusion.replication.partitions;

import com.dortaria.diffusion.replication.streams.ReplicationSession;
import com.dortaria.diffusion.replication.topic.partitions.PartitionGeneration;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;

/**
 * Tracks the generation and ownership of partitions, processing partition
 * ownership notifications from the cluster.
 */
public interface PartitionOwners extends PartitionOwnershipListener {

    /**
     * Default number of concurrent partition operations.
     */
    int DEFAULT_MAX_ASYNC_OPERATIONS = 256;

    /**
     * Property naming the number of concurrent partition operations permitted.
     */
    String ASYNCHRONOUS_OPERATIONS_PROPERTY =
        "diffusion.maximum_asynchronous_partition_operations";

    /**
     * Control level of concurrency permitted with {@link PartitionOwners#forPartition(int, PartitionFunction)}.
     */
    enum ForPartitionConcurrency {

        /**
         * Operations will permit concurrent topic levels operations.
         */
        ASYNCHRONOUS_TOPIC_OPERATIONS,

        /**
         * Operations will await the completion of any topic level operations.
         */
        AWAIT_ASYNCHRONOUS_TOPIC_OPERATIONS,

    }

    /**
     * Called when a replication stream has made a claim of a partition.
     *
     * @param replica the replication stream connection which has completed claiming the partition.
     * @param partitionGeneration the partition generation claimed.
     * @param partitionClaimer the {@link PartitionClaimer}.
     */
    void onReplicationStreamGeneration(
        PartitionGeneration partitionGeneration,
        ReplicationSession replica,
        PartitionClaimer partitionClaimer);

    /**
     * Performs the function on the specified partition.
     *
     * @param partition the partition id.
     * @param onPartition the {@link PartitionFunction}.
     * @param concurrency the {@link ForPartitionConcurrency}.
     * @throws E if the execution fails.
     * @return the result of the {@link PartitionFunction}.
     * @param <R> the type of the result.
     * @param <E> the type of exception thrown.
     */
    <R, E extends Exception> R forPartition(
        int partition,
        PartitionFunction<R, E> onPartition,
        ForPartitionConcurrency concurrency) throws E;

    /**
     * Performs the function on the specified partition with
     * {@link ForPartitionConcurrency#ASYNCHRONOUS_TOPIC_OPERATIONS}.
     *
     * @param partition the partition id.
     * @param onPartition the {@link PartitionFunction}.
     * @throws E if the execution fails.
     * @return the result of the {@link PartitionFunction}.
     * @param <R> the type of the result.
     * @param <E> the type of exception thrown.
     */
    default <R, E extends Exception> R forPartition(
        int partition,
        PartitionFunction<R, E> onPartition) throws E {

        // This overload does not wait for topic-level operations, so the function may run while
        // they are still in progress. Callers that need those operations finished must pass
        // AWAIT_ASYNCHRONOUS_TOPIC_OPERATIONS.
        return forPartition(
            partition,
            onPartition,
            ForPartitionConcurrency.ASYNCHRONOUS_TOPIC_OPERATIONS);
    }

    /**
     * Returns the partition generation and the flag indicating if this replication instance has
     * claimed ownership of the topic partition for it.
     *
     * @param partition the partition.
     * @return the {@link Pair} of {@link PartitionGeneration} and {@link Boolean}.
     */
    Pair<PartitionGeneration, Boolean> getPartitionGeneration(int partition);

    /**
     * Update the partition of the topics owned by the partition.
     *
     * @param partition the partition.
     * @param update the {@link PartitionUpdate}.
     * @return the result of the update.
     * @param <R> the {@link PartitionUpdate} result type.
     * @param <E> the {@link Exception} type.
     */
    default <E extends Exception, R> R update(
        int partition,
        PartitionUpdate<R, E> update) throws E, IllegalStateException {

        // Unlike forPartition, this overload waits for topic operations by default. Pass false to
        // skip the wait.
        return update(partition, update, true);
    }

    /**
     * Update the partition of the topics owned by the partition.
     *
     * @param partition the partition.
     * @param update the {@link PartitionUpdate}.
     * @param await <code>true</code> to await topic operations to complete.
     * @return the result of the update.
     * @param <R> the {@link PartitionUpdate} result type.
     * @param <E> the {@link Exception} type.
     */
    <E extends Exception, R> R update(
        int partition,
        PartitionUpdate<R, E> update,
        boolean await) throws E, IllegalStateException;

    /**
     * Update the partition of the topics owned by the partition asynchronously.
     *
     * @param partition the partition.
     * @param update the {@link PartitionUpdate}.
     * @param onComplete the completion {@link Runnable}.
     * @return the result of the update.
     * @param <T> the async update result type.
     * @param <E> the {@link Exception}.
     */
    <T, E extends Exception> CompletionStage<T> updateAsync(
        int partition,
        PartitionUpdate<? extends CompletionStage<T>, E> update,
        Runnable onComplete) throws E, IllegalStateException;

    /**
     * Update the partition of the topics owned by the partition.
     * <br/>
     * Updates are asynchronous and will complete at a later time.
     *
     * @param partition the partition.
     * @param update the {@link PartitionUpdate}.
     * @return the result of the update.
     * @param <T> the async update result type.
     * @param <E> the {@link Exception}.
     */
    <T, E extends Exception> CompletionStage<T> updateAsync(
        int partition,
        PartitionUpdate<? extends CompletionStage<T>, E> update) throws E, IllegalStateException;

    /**
     * Execute the {@link Runnable} in after action order for the partition.
     *
     * @param partition the partition.
     * @param afterUpdate the after update {@link Runnable}.
     * @return the {@link CompletionStage}.
     * @throws IllegalStateException if the operation cannot be performed.
     */
    CompletionStage<?> executeInAfterActionOrder(int partition, Runnable afterUpdate) throws IllegalStateException;

    /**
     * The {@link Consumer} will be given all owned partitions and be able to
     * perform operations on them.
     *
     * @param callback completion callback.
     * @param concurrency how concurrent operations should be.
     */
    void forAllOwnedPartitions(
        Consumer<PartitionGeneration> callback,
        ForPartitionConcurrency concurrency);

    /**
     * Perform all partition actions with the {@link ForPartitionConcurrency#ASYNCHRONOUS_TOPIC_OPERATIONS}.
     *
     * @param callback completion callback.
     */
    default void forAllOwnedPartitions(
        Consumer<PartitionGeneration> callback) {

        // As with forPartition, this overload runs the callback on each owned partition without
        // waiting for topic-level operations to finish.
        forAllOwnedPartitions(
            callback,
            ForPartitionConcurrency.ASYNCHRONOUS_TOPIC_OPERATIONS);
    }

    /**
     * Runs the callback for the partition if the given replication stream
     * owns it.
     *
     * @param partition the partition to search for.
     * @param replicationStream the {@link ReplicationSession} to execute {@code callback} on.
     * @param callback the {@link PartitionGeneration} action.
     */
    void runIfReplicationStreamOwns(
        int partition,
        ReplicationSession replicationStream,
        Consumer<PartitionGeneration> callback);

    /**
     * Find all partitions this replication stream owns, and perform some operation.
     *
     * @param replicationStream the {@link ReplicationSession}.
     * @param callback the {@link PartitionGeneration} callback.
     */
    void forAllPartitionsOwnedByReplicationStream(
        ReplicationSession replicationStream,
        Consumer<PartitionGeneration> callback);

    /**
     * Returns the partition count.
     *
     * @return the partition count.
     */
    int getPartitionCount();

}
