package com.dortaria.diffusion.replication.topic.log;

import com.dortaria.diffusion.persistence.records.PersistenceRecord;
import com.dortaria.diffusion.replication.topic.log.PartitionLog.AppendResult;

import net.jcip.annotations.Immutable;

/**
 * {@link com.hazelcast.map.EntryProcessor} to append a new record.
 */
@Immutable
public final class AppendRecord extends AbstractPartitionLogProcessor {
    private static final long serialVersionUID = -1346041030058493128L;
    /**
     * The persistence record to append.
     */
    private final PersistenceRecord record;

    /**
     * Create processor instance.
     *
     * @param generation the expected generation
     * @param update the expected update
     * @param record the persistence record
     */
    public AppendRecord(int generation, int update, PersistenceRecord record) {
        super(generation, update);
        // The record must not be null, because hashCode and equals dereference it.
        this.record = record;
    }

    @Override
    public AppendResult process(PartitionLog partitionLog, int expectedGeneration, int expectedUpdate) {
        // The record is appended only when both counters match, and it then passes through the
        // log's compacter.
        return partitionLog.append(expectedGeneration, expectedUpdate, record);
    }

    PersistenceRecord getRecord() {
        return record;
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + record.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // The cast is safe because super.equals has already required an identical class.
        return super.equals(o) && record.equals(((AppendRecord) o).record);
    }

    @Override
    public String toString() {
        return super.toString() + " records=" + record;
    }
}
