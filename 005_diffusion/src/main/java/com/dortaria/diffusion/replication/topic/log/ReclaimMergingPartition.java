/*
 * Entry processor run over partition logs after a split-brain merge. Any log flagged as merging is
 * moved to a new generation, and the claim result is handed to a Reclaimer taken from the
 * Hazelcast user context. The Reclaimer must be registered under its class name before the
 * processor runs on a member, otherwise setHazelcastInstance throws.
 */
package com.dortaria.diffusion.replication.topic.log;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceAware;
import com.hazelcast.core.ReadOnly;
import com.hazelcast.internal.util.ConcurrencyUtil;
import com.hazelcast.map.EntryProcessor;
import com.dortaria.diffusion.replication.partitions.ClaimPartitionResult;

import java.util.Map;

import net.jcip.annotations.ThreadSafe;

/**
 * Attempt to reclaim a merging partition.
 */
@ThreadSafe
public final class ReclaimMergingPartition implements EntryProcessor<Integer, PartitionLog, Void>, HazelcastInstanceAware, ReadOnly {

    private static final long serialVersionUID = -4400301686940884290L;
    /**
     * Transient, because it is resolved on each member in setHazelcastInstance rather than carried
     * with the processor.
     */
    private transient Reclaimer claimer;

    @Override
    public void setHazelcastInstance(HazelcastInstance hz) {
        claimer = (Reclaimer) hz.getUserContext().get(Reclaimer.class.getName());
        if (claimer == null) {
            throw new IllegalStateException("Reclaimer not present in UserContext");
        }
    }

    @Override
    public Void process(Map.Entry<Integer, PartitionLog> entry) {
        final PartitionLog log = entry.getValue();
        if (log != null && log.isMerging()) {
            // The Reclaimer call goes to Hazelcast's default async executor so it runs outside the
            // entry processor; only the new generation is made in place.
            final ClaimPartitionResult result = log.newGeneration(-1);
            // Schedule reclaim asynchronously.
            ConcurrencyUtil.getDefaultAsyncExecutor().execute(() -> claimer.onClaimed(log.getPartitionId(), result));
        }
        return null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    /**
     * Reclaim a partition after a merge.
     */
    public interface Reclaimer {

        /**
         * To be called on successfully claimed.
         *
         * @param partitionId the partition ID
         * @param result the result of the claim
         */
        void onClaimed(int partitionId, ClaimPartitionResult result);
    }
}
