package com.dortaria.diffusion.replication.partitions;

import com.hazelcast.core.HazelcastInstance;
import com.dortaria.diffusion.comms.connector.ReadinessConditions;
import com.dortaria.diffusion.replication.topic.partitions.PartitionGeneration;

import java.util.BitSet;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of {@link PartitionReadyTracker} that will report readiness
 * when all partitions have been recovered.
 *
 */
@ThreadSafe
public final class AllPartitionsReady implements PartitionReadyTracker {
    // Number of partitions to be recovered
    private final int partitionCount;

    private final ReadinessConditions readiness;

    /**
     * Guarded by its own monitor. Bit n is set once partition n has finished file recovery. A
     * repeated notification sets the same bit again and changes nothing.
     */
    @GuardedBy("ready")
    private final BitSet ready;

    /**
     * Constructor.
     * <p>
     * Partition count is determined using the supplied Hazelcast instance.
     *
     * @param hazelcastInstance the current Hazelcast instance
     * @param readiness         the condition to report when all partitions
     *                          are ready
     */
    public AllPartitionsReady(
            HazelcastInstance hazelcastInstance,
            ReadinessConditions readiness) {
        this(
                hazelcastInstance.getPartitionService().getPartitions().size(),
                readiness);
    }

    /**
     * Constructor with an explicit partition count.
     */
    AllPartitionsReady(int partitionCount, ReadinessConditions readiness) {
        this.partitionCount = partitionCount;
        this.readiness = readiness;
        this.ready = new BitSet(partitionCount);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPartition0ConfigurationRecovered() {
        readiness.clusterConfigurationRestored().complete();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPartitionRecovered(PartitionGeneration partitionGeneration) {
        // A notification whose file recovery is not yet complete is not counted, so its
        // partition's bit stays clear.
        if (!partitionGeneration.isFileRecoveryComplete()) {
            return;
        }

        // Record the recovered partition and check how many partitions have
        // been recovered so far.
        int firstUnrecoveredPartition;
        synchronized (ready) {
            ready.set(partitionGeneration.getPartition());
            // nextClearBit(0) is the lowest unset index. For example, with a count of 3, bits
            // {0,2} give 1 and bits {0,1,2} give 3.
            firstUnrecoveredPartition = ready.nextClearBit(0);
        }

        // This is checked outside the lock. Every later notification still finds all bits set, so
        // complete() can be called more than once.
        if (firstUnrecoveredPartition == partitionCount) {
            // All partitions have been recovered.
            // Report that we are ready.
            readiness.replicatedTopicsRestored().complete();
        }
    }

}
