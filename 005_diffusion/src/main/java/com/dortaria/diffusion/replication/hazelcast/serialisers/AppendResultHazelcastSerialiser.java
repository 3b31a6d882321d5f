/*
 * Encodes a PartitionLog.AppendResult as one byte and decodes it back, using a fixed two-way table
 * between byte codes and enum constants. The same table serves both directions, so a value written
 * on one node reads back as the same constant on another.
 */
package com.dortaria.diffusion.replication.hazelcast.serialisers;

import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.replication.topic.log.PartitionLog;

import java.io.IOException;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link PartitionLog.AppendResult}
 *
 * <ul>
 * <li>0 -&gt; {@link PartitionLog.AppendResult#NOT_OWNER}</li>
 * <li>1 -&gt; {@link PartitionLog.AppendResult#SUCCESS}</li>
 * <li>2 -&gt; {@link PartitionLog.AppendResult#UPDATE_CAS_FAILURE}</li>
 * </ul>
 */
@Immutable
public final class AppendResultHazelcastSerialiser
    extends AbstractStreamSerializer<PartitionLog.AppendResult> {

    /**
     * The bimap entries tie each code to exactly one constant in both directions; for example
     * SUCCESS is written as 1 and 1 reads back as SUCCESS. Codes already on the wire must keep
     * their meaning.
     */
    private final EnumConverter<PartitionLog.AppendResult> converter =
            new EnumConverter.Builder<>(PartitionLog.AppendResult.class)
                .bimap((byte) 0, PartitionLog.AppendResult.NOT_OWNER)
                .bimap((byte) 1, PartitionLog.AppendResult.SUCCESS)
                .bimap((byte) 2, PartitionLog.AppendResult.UPDATE_CAS_FAILURE)
                .build();

    /**
     * Constructor.
     *
     * @param typeId type id to report for serialised instances.
     */
    public AppendResultHazelcastSerialiser(int typeId) {
        // The type id lets Hazelcast choose this serialiser for AppendResult values.
        super(typeId);
    }

    @Override
    public void write(
            ObjectDataOutput out,
            PartitionLog.AppendResult value) throws IOException {
        // write takes an int but emits only its low eight bits, which is enough for these small
        // codes.
        out.write(converter.toByte(value));
    }

    @Override
    public PartitionLog.AppendResult read(ObjectDataInput in) throws IOException {
        // Reads exactly the one byte that write produced.
        return converter.fromByte(in.readByte());
    }

}
