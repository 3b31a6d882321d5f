/*
 * Entry processor command that removes one serialised object, identified by key, from a partition
 * log. The expected generation and update held by the base class are handed to process and passed
 * on to removeSerialisedObject. RemoveSerialisedSerialiser writes them together with the key.
 */
package com.dortaria.diffusion.replication.topic.log;

import com.dortaria.diffusion.command.commands.routing.SerialisedKey;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import net.jcip.annotations.Immutable;

/**
 * Remove a serialised object from the partition serialised object file.
 */
@Immutable
@SuppressFBWarnings("SE_BAD_FIELD")
public final class RemoveSerialised extends AbstractPartitionLogProcessor {

    private static final long serialVersionUID = 8463934536933598302L;

    private final SerialisedKey key;

    /**
     * Constructor.
     *
     * @param generation expected generation
     * @param update expected update
     * @param key key of object
     */
    public RemoveSerialised(int generation, int update, SerialisedKey key) {
        super(generation, update);
        this.key = key;
    }

    @Override
    public PartitionLog.AppendResult process(PartitionLog value, int expectedGeneration, int expectedUpdate) {
        return value.removeSerialisedObject(expectedGeneration, expectedUpdate, key);
    }

    SerialisedKey getSerialisedKey() {
        return key;
    }

    @Override
    public int hashCode() {
        // Extends the base hash and equality with the key, so removals of different keys at the
        // same generation and update are unequal.
        return super.hashCode() * 31 + key.hashCode();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        return super.equals(o)
                && key.equals(((RemoveSerialised) o).key);
    }

    @Override
    public String toString() {
        return super.toString()
            + " key=" + key;
    }
}
