package com.dortaria.diffusion.replication.topic.log;

import com.hazelcast.map.EntryProcessor;
import com.dortaria.diffusion.replication.topic.log.PartitionLog.AppendResult;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Base class for {@link PartitionLog} command objects.
 */
@Immutable
public abstract class AbstractPartitionLogProcessor
        implements EntryProcessor<Integer, PartitionLog, AppendResult> {
    /**
     * Changing this value breaks Java deserialisation of processors that were written with the old
     * value.
     */
    private static final long serialVersionUID = 6645668979054438030L;
    /**
     * Configured generation.
     */
    private final int generation;

    /**
     * Configured update.
     */
    private final int update;

    /**
     * Create processor instance.
     *
     * @param generation the expected generation
     * @param update the expected update
     */
    protected AbstractPartitionLogProcessor(int generation, int update) {
        // These are the compare-and-set values handed to process. They are fixed when the
        // processor is built.
        this.generation = generation;
        this.update = update;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AppendResult process(Map.Entry<Integer, PartitionLog> entry) {
        PartitionLog partitionLog = entry.getValue();
        // A missing map value means no log exists for this key. It is reported as NOT_OWNER and no
        // log is created.
        if (partitionLog == null) {
            return AppendResult.NOT_OWNER;
        }

        AppendResult result = process(partitionLog, generation, update);
        // Hazelcast keeps an entry processor's changes only through setValue. The changed log is
        // therefore written back only on SUCCESS, and a failed attempt leaves the stored entry as
        // it was.
        if (result == AppendResult.SUCCESS) {
            entry.setValue(partitionLog);
        }
        return result;
    }

    /**
     * Called by {@link EntryProcessor}.
     *
     * @param partitionLog the current partition log for the partition
     * @param expectedGeneration the expected generation
     * @param expectedUpdate the expected update
     * @return the result of the operation
     */
    protected abstract AppendResult process(
        PartitionLog partitionLog,
        int expectedGeneration,
        int expectedUpdate);

    /**
     * @return the generation.
     */
    final int getGeneration() {
        return generation;
    }

    /**
     * @return the update.
     */
    final int getUpdate() {
        return update;
    }

    @Override
    public int hashCode() {
        // @formatter:off
        int result = generation;
        result = 31 * result + update;
        return result;
        // @formatter:on
    }

    @Override
    public boolean equals(Object o) {
        // Comparing exact classes lets subclasses cast safely after calling super.equals. It also
        // keeps processors of different types with equal counters unequal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        AbstractPartitionLogProcessor other = (AbstractPartitionLogProcessor) o;
        // @formatter:off
        return
            generation == other.generation &&
            update == other.update;
        // @formatter:on
    }

    @Override
    public String toString() {
        // @formatter:off
        return
            getClass().getSimpleName() +
            " generation=" + generation +
            " update=" + update;
        // @formatter:on
    }
}
