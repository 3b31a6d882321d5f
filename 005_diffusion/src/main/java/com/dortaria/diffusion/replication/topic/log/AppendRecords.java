package com.dortaria.diffusion.replication.topic.log;

import com.dortaria.diffusion.persistence.records.PersistenceRecord;
import com.dortaria.diffusion.replication.topic.log.PartitionLog.AppendResult;

import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * {@link com.hazelcast.map.EntryProcessor} to append a new set of records.
 */
@Immutable
public final class AppendRecords extends AbstractPartitionLogProcessor {
    private static final long serialVersionUID = -1607929420210646973L;

    /**
     * The list of records to append.
     */
    private final List<PersistenceRecord> records;

    /**
     * Create processor instance.
     *
     * @param generation the expected generation
     * @param update the expected update
     * @param records the list of records to append
     */
    public AppendRecords(int generation, int update, List<PersistenceRecord> records) {
        super(generation, update);
        // The list is stored as given, not copied. It must not be null, and callers must not
        // change it after passing it in.
        this.records = records;
    }

    @Override
    public AppendResult process(PartitionLog partitionLog, int expectedGeneration, int expectedUpdate) {
        // The whole list is applied as a single update of the log.
        return partitionLog.append(expectedGeneration, expectedUpdate, records);
    }

    List<PersistenceRecord> getRecords() {
        // This returns a read-only view, so the serialiser and other callers cannot change the
        // records.
        return Collections.unmodifiableList(records);
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + records.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // The cast is safe because super.equals has already required an identical class.
        return super.equals(o) && records.equals(((AppendRecords) o).records);
    }

    @Override
    public String toString() {
        // Only the record count is printed, not the records.
        return super.toString() + " #records=" + records.size();
    }
}
