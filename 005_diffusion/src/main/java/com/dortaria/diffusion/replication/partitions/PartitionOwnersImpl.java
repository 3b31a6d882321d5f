/*
 * Keeps four things for each Hazelcast partition: the generation last seen, whether this server
 * owns it, the replication session feeding it when a peer owns it, and a count of updates made in
 * the owned generation. Claim and replication notices move a partition only to a newer, or in some
 * cases equal, generation. Update calls run only on owned partitions and number each update. Every
 * access is made under that partition's own lock, and calls that await first let its pending
 * asynchronous operations finish.
 */
package com.dortaria.diffusion.replication.partitions;

import com.hazelcast.core.HazelcastInstance;
import com.dortaria.diffusion.replication.streams.ReplicationSession;
import com.dortaria.diffusion.replication.topic.partitions.PartitionGeneration;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Tracks the generation and owner of each partition of the Hazelcast
 * partition table. Operations on one partition are made under that
 * partition's lock and asynchronous updates are ordered by an
 * {@link OperationOrderer} for the partition.
 */
@ThreadSafe
public final class PartitionOwnersImpl implements PartitionOwners {

    /**
     * One state per partition, indexed by partition id. An id outside 0 to count minus one throws
     * ArrayIndexOutOfBoundsException.
     */
    private final PartitionState[] partitions;

    /**
     * Constructor.
     *
     * @param hazelcast the {@link HazelcastInstance} giving the partition count.
     */
    public PartitionOwnersImpl(HazelcastInstance hazelcast) {
        // The count is read once and the array never changes size, so the partition count must
        // stay fixed for the life of this object.
        final int count = hazelcast.getPartitionService().getPartitions().size();
        partitions = new PartitionState[count];
        for (int i = 0; i < count; i++) {
            // Each partition starts at generation 0, unowned and with no replica, so every update
            // on it throws until it is claimed.
            partitions[i] = new PartitionState(i);
        }
    }

    @Override
    public void onPartitionClaimed(PartitionGeneration notification, RecoverPartition recoverPartition) {
        final PartitionState state = partitions[notification.getPartition()];
        synchronized (state) {
            // A stale claim is ignored, but a claim of the same generation is applied again. With
            // the state at generation 5, a claim of 4 returns here and a claim of 5 goes on.
            if (notification.getGeneration() < state.generation.getGeneration()) {
                return;
            }
            // Operations of the previous generation complete before the claim is recovered; the partition is
            // owned in the claimed generation while it is recovered, as recovery logs to it
            state.orderer.waitForOperationsAndReset();
            state.generation = notification;
            state.owned = true;
            state.replica = null;
            // The counter restarts for the claimed generation, so the first update after the claim
            // is numbered 0.
            state.updates = 0;
            // The generation kept is the one that recovery returns, which replaces the notice
            // stored just above.
            state.generation = recoverPartition.onPartitionClaimed(notification);
        }
    }

    @Override
    public void onPartitionClaimedByPeer(PartitionGeneration notification) {
        final PartitionState state = partitions[notification.getPartition()];
        synchronized (state) {
            // This server hears its own claims too; those are already applied
            if (notification.getGeneration() > state.generation.getGeneration()) {
                // A peer's higher generation makes this server a non-owner and clears any replica,
                // until a replication stream names itself.
                state.generation = notification;
                state.owned = false;
                state.replica = null;
                state.updates = 0;
            }
        }
    }

    @Override
    public void onReplicationStreamGeneration(
        PartitionGeneration partitionGeneration,
        ReplicationSession replica,
        PartitionClaimer partitionClaimer) {

        final PartitionState state = partitions[partitionGeneration.getPartition()];
        synchronized (state) {
            // A generation older than the one held is ignored.
            if (partitionGeneration.getGeneration() < state.generation.getGeneration()) {
                return;
            }
            // When this server owns this very generation, a stream's notice does not take it back.
            // At a higher generation, or when unowned, the stream becomes the replica.
            if (state.owned && partitionGeneration.getGeneration() == state.generation.getGeneration()) {
                return;
            }
            state.generation = partitionGeneration;
            state.owned = false;
            state.replica = replica;
        }
    }

    @Override
    public <R, E extends Exception> R forPartition(
        int partition,
        PartitionFunction<R, E> onPartition,
        ForPartitionConcurrency concurrency) throws E {

        final PartitionState state = partitions[partition];
        synchronized (state) {
            // Only this mode waits for pending asynchronous updates. Otherwise the function may
            // see the state while such updates are still running.
            if (concurrency == ForPartitionConcurrency.AWAIT_ASYNCHRONOUS_TOPIC_OPERATIONS) {
                state.orderer.waitForOperationsAndReset();
            }
            return onPartition.apply(state.generation, state.owned);
        }
    }

    @Override
    public Pair<PartitionGeneration, Boolean> getPartitionGeneration(int partition) {
        final PartitionState state = partitions[partition];
        synchronized (state) {
            return Pair.of(state.generation, state.owned);
        }
    }

    @Override
    public <E extends Exception, R> R update(
        int partition,
        PartitionUpdate<R, E> update,
        boolean await) throws E, IllegalStateException {

        final PartitionState state = partitions[partition];
        synchronized (state) {
            // Throws IllegalStateException before waiting or running the update if the partition
            // is not owned.
            checkOwned(state);
            if (await) {
                state.orderer.waitForOperationsAndReset();
            }
            // The counter advances while the argument is evaluated, before the update runs. An
            // update that throws therefore still uses up its number: calls numbered 0 and 1, with
            // the second failing, leave the next at 2.
            return update.apply(state.generation.getGeneration(), state.updates++);
        }
    }

    @Override
    public <T, E extends Exception> CompletionStage<T> updateAsync(
        int partition,
        PartitionUpdate<? extends CompletionStage<T>, E> update,
        Runnable onComplete) throws E, IllegalStateException {

        final PartitionState state = partitions[partition];
        synchronized (state) {
            checkOwned(state);
            // The update is started under the lock and its stage is pushed at once, so the orderer
            // receives stages in the order their numbers were given out.
            return state.orderer.pushAsynchronousOperation(
                update.apply(state.generation.getGeneration(), state.updates++),
                onComplete);
        }
    }

    @Override
    public <T, E extends Exception> CompletionStage<T> updateAsync(
        int partition,
        PartitionUpdate<? extends CompletionStage<T>, E> update) throws E, IllegalStateException {

        final PartitionState state = partitions[partition];
        synchronized (state) {
            checkOwned(state);
            return state.orderer.pushAsynchronousOperation(
                update.apply(state.generation.getGeneration(), state.updates++));
        }
    }

    @Override
    public CompletionStage<?> executeInAfterActionOrder(int partition, Runnable afterUpdate)
        throws IllegalStateException {

        final PartitionState state = partitions[partition];
        synchronized (state) {
            // After actions are queued whether or not this server owns the partition.
            return state.orderer.pushAfterAction(afterUpdate);
        }
    }

    @Override
    public void forAllOwnedPartitions(
        Consumer<PartitionGeneration> callback,
        ForPartitionConcurrency concurrency) {

        // Each partition is locked in turn, not all at once, so the owned partitions seen do not
        // form one snapshot across the table.
        for (int i = 0; i < partitions.length; i++) {
            forPartition(i, (generation, owned) -> {
                if (owned) {
                    callback.accept(generation);
                }
                return null;
            }, concurrency);
        }
    }

    @Override
    public void runIfReplicationStreamOwns(
        int partition,
        ReplicationSession replicationStream,
        Consumer<PartitionGeneration> callback) {

        final PartitionState state = partitions[partition];
        synchronized (state) {
            // The stream is matched by identity, and only while a peer, not this server, owns the
            // partition.
            if (!state.owned && state.replica == replicationStream) {
                callback.accept(state.generation);
            }
        }
    }

    @Override
    public void forAllPartitionsOwnedByReplicationStream(
        ReplicationSession replicationStream,
        Consumer<PartitionGeneration> callback) {

        for (int i = 0; i < partitions.length; i++) {
            runIfReplicationStreamOwns(i, replicationStream, callback);
        }
    }

    @Override
    public int getPartitionCount() {
        return partitions.length;
    }

    private static void checkOwned(PartitionState state) throws IllegalStateException {
        if (!state.owned) {
            // The message names the partition id from the generation held.
            throw new IllegalStateException("Partition " + state.generation.getPartition() + " is not owned");
        }
    }

    /**
     * The generation, owner and operation order of one partition.
     */
    private static final class PartitionState {
        private final OperationOrderer orderer = new OperationOrderer();
        @GuardedBy("this")
        private PartitionGeneration generation;
        @GuardedBy("this")
        private boolean owned;
        @GuardedBy("this")
        private ReplicationSession replica;
        @GuardedBy("this")
        private int updates;

        private PartitionState(int partition) {
            generation = new PartitionGeneration(partition, 0, false);
        }
    }
}
