package com.dortaria.diffusion.replication.topic.log;

import com.dortaria.diffusion.replication.topic.log.PartitionLog.AppendResult;

import net.jcip.annotations.Immutable;

/**
 * {@link com.hazelcast.map.EntryProcessor} to mark a partition's file recovery
 * as complete.
 */
@Immutable
public final class MarkPartitionFileRecoveryComplete extends AbstractPartitionLogProcessor {
    private static final long serialVersionUID = -2432923757091755608L;

    /**
     * Create processor instance.
     * @param generation the expected generation
     * @param update the expected update
     */
    public MarkPartitionFileRecoveryComplete(int generation, int update) {
        super(generation, update);
    }

    @Override
    public AppendResult process(PartitionLog partitionLog, int expectedGeneration, int expectedUpdate) {
        // The flag is set only when both counters match. A successful mark still advances the
        // update counter.
        return partitionLog.markFileRecoveryComplete(expectedGeneration, expectedUpdate);
    }
}
