/*
 * Writes and reads a partition event as a type byte followed by the partition, the generation and
 * the file-recovery flag, in the same fixed order on both sides.
 */
package com.dortaria.diffusion.replication.topic.partitions;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link PartitionEvent}: one byte for the event type, then
 * the partition, the generation and whether file recovery is complete.
 */
@Immutable
@CommandSerialiser(spec = "partition-event", valueType = PartitionEvent.class)
public final class PartitionEventSerialiser extends AbstractSerialiser<PartitionEvent> {

    /**
     * Cached once because values() returns a fresh array on every call. Reads index it by the
     * written ordinal, so reordering the enum constants changes what already-written bytes mean.
     */
    private static final PartitionEvent.Type[] TYPES = PartitionEvent.Type.values();

    @Override
    public void write(OutputStream out, PartitionEvent value) throws IOException {
        // The type is sent as its ordinal: the third constant goes out as the byte 2 and reads
        // back as TYPES[2].
        EncodedDataCodec.writeByte(out, (byte) value.getType().ordinal());
        final PartitionGeneration generation = value.getPartitionGeneration();
        EncodedDataCodec.writeInt32(out, generation.getPartition());
        EncodedDataCodec.writeInt32(out, generation.getGeneration());
        EncodedDataCodec.writeBoolean(out, generation.isFileRecoveryComplete());
    }

    @Override
    protected PartitionEvent readUnchecked(InputStream in) throws IOException {
        final PartitionEvent.Type type = TYPES[EncodedDataCodec.readByte(in)];
        // Partition and generation go into locals first, so the flag is read third, matching the
        // write order.
        final int partition = EncodedDataCodec.readInt32(in);
        final int generation = EncodedDataCodec.readInt32(in);
        return new PartitionEvent(
            type,
            new PartitionGeneration(partition, generation, EncodedDataCodec.readBoolean(in)));
    }
}
