/*
 * Entry processor that adds one serialised object to a partition log, but only when the log's
 * generation and update still equal the values given at construction. The base class's
 * process(entry) passes its stored generation and update into the protected process below, writes
 * the log back into the map entry only on SUCCESS, and answers NOT_OWNER for a missing log without
 * reaching this class.
 */
package com.dortaria.diffusion.replication.topic.log;

import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.replication.topic.log.PartitionLog.AppendResult;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import net.jcip.annotations.Immutable;

/**
 * {@link com.hazelcast.map.EntryProcessor} to add a {@link SerialisedObject}.
 */
@Immutable
@SuppressFBWarnings("SE_BAD_FIELD")
public final class AddSerialised extends AbstractPartitionLogProcessor {

    private static final long serialVersionUID = -7142845114245580217L;
    /**
     * The serialised object to add.
     */
    private final SerialisedObject theSerialisedObject;

    /**
     * Create processor instance.
     *
     * @param generation the expected generation
     * @param update the expected update
     * @param serialisedObject the serialised object
     */
    public AddSerialised(int generation, int update, SerialisedObject serialisedObject) {
        super(generation, update);
        this.theSerialisedObject = serialisedObject;
    }

    @Override
    public AppendResult process(PartitionLog partitionLog, int expectedGeneration, int expectedUpdate) {
        // PartitionLog.addSerialisedObject returns NOT_OWNER on a generation mismatch,
        // UPDATE_CAS_FAILURE on an update mismatch, and otherwise increments the update before
        // adding the object.
        return partitionLog.addSerialisedObject(expectedGeneration, expectedUpdate, theSerialisedObject);
    }

    /**
     * Package-private so AddSerialisedSerialiser can write the payload.
     */
    SerialisedObject getSerialisedObject() {
        return theSerialisedObject;
    }

    @Override
    public int hashCode() {
        // For generation 2 and update 5 the base hash is 31 * 2 + 5 = 67, so the result is 2077
        // plus the object's hash.
        return super.hashCode() * 31 + theSerialisedObject.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // The cast is only reached after the base equals has rejected null and every other class.
        return super.equals(o) && theSerialisedObject.equals(((AddSerialised) o).theSerialisedObject);
    }

    @Override
    public String toString() {
        return super.toString() + " serialisedObject=" + theSerialisedObject;
    }
}
