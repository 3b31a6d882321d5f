/*
 * Returns a partition's persistence records from a PartitionLog map entry, but only when the log's
 * generation equals the generation this processor was built with. That generation is its only
 * state. TryGetOwnedPartitionRecordsSerialiser writes and reads it, and equals and hashCode depend
 * on nothing else. A null result covers both a missing log and a generation mismatch.
 */
package com.dortaria.diffusion.replication.topic.log;

import com.hazelcast.core.ReadOnly;
import com.hazelcast.map.EntryProcessor;
import com.dortaria.diffusion.persistence.PersistenceRecords;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * A {@link EntryProcessor} to copy persistence records from a
 * {@link PartitionLog} if it is owned.
 */
@Immutable
public final class TryGetOwnedPartitionRecords implements
        EntryProcessor<Integer, PartitionLog, PersistenceRecords>, ReadOnly {

    private static final long serialVersionUID = -6060405043858226738L;

    private final int generation;

    /**
     * Constructor.
     *
     * @param generation the expected generation
     */
    TryGetOwnedPartitionRecords(final int generation) {
        this.generation = generation;
    }

    @Override
    public PersistenceRecords process(
            final Map.Entry<Integer, PartitionLog> entry) {
        final PartitionLog partitionLog = entry.getValue();

        // A key with no log yields null, the same answer as a mismatch.
        if (partitionLog == null) {
            return null;
        }
        // For example, a processor built with generation 3 returns the records of a log at
        // generation 3, and null for a log at generation 4.
        if (partitionLog.getGeneration() == generation) {
            return new PersistenceRecords(partitionLog.getRecords());
        }

        return null;
    }

    /**
     * @return the requested generation
     */
    int getGeneration() {
        return generation;
    }

    @Override
    public EntryProcessor<Integer, PartitionLog, PersistenceRecords> getBackupProcessor() {
        // No processor runs on backups, because process only reads the entry and never sets a
        // value.
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        TryGetOwnedPartitionRecords that = (TryGetOwnedPartitionRecords) o;

        return generation == that.generation;
    }

    @Override
    public int hashCode() {
        // The generation itself serves as the hash, so generation 7 hashes to 7, consistent with
        // equals comparing only generation.
        return generation;
    }

    @Override
    public String toString() {
        return "TryGetOwnedPartitionRecords generation=" + generation;
    }

}
