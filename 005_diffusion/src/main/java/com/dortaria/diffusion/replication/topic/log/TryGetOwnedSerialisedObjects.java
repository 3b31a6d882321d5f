/*
 * Returns the SerialisedObjects held by a PartitionLog map entry, but only when the log's
 * generation matches the generation given at construction. The processor holds nothing but that
 * generation. TryGetOwnedSerialisedObjectsSerialiser carries it as one integer, and equals and
 * hashCode use only it. A null result means either no log under the key or a log at another
 * generation.
 */
package com.dortaria.diffusion.replication.topic.log;

import com.hazelcast.core.ReadOnly;
import com.hazelcast.map.EntryProcessor;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * A {@link EntryProcessor} to copy {@link SerialisedObjects} from a
 * {@link PartitionLog} if it is owned.
 */
@Immutable
public final class TryGetOwnedSerialisedObjects implements
        EntryProcessor<Integer, PartitionLog, SerialisedObjects>, ReadOnly {

    private static final long serialVersionUID = -1848549899672113871L;

    private final int generation;

    /**
     * Constructor.
     *
     * @param generation the expected generation
     */
    TryGetOwnedSerialisedObjects(final int generation) {
        this.generation = generation;
    }

    @Override
    public SerialisedObjects process(
            final Map.Entry<Integer, PartitionLog> entry) {
        final PartitionLog partitionLog = entry.getValue();

        // A key with no log gives null, indistinguishable from a generation mismatch.
        if (partitionLog == null) {
            return null;
        }
        // The log's own SerialisedObjects instance is returned, not wrapped. For example,
        // generation 5 against a log at 5 returns it, while a log at 6 gives null.
        if (partitionLog.getGeneration() == generation) {
            return partitionLog.getSerialisedObjects();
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
    public EntryProcessor<Integer, PartitionLog, SerialisedObjects> getBackupProcessor() {
        // There is no backup processing, since the entry is only read.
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

        TryGetOwnedSerialisedObjects that = (TryGetOwnedSerialisedObjects) o;

        return generation == that.generation;
    }

    @Override
    public int hashCode() {
        // The hash is the generation, matching equals, which compares generation alone.
        return generation;
    }

    @Override
    public String toString() {
        return "TryGetOwnedSerialisedObjects generation=" + generation;
    }

}
