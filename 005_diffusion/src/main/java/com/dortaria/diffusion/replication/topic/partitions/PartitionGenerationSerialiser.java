package com.dortaria.diffusion.replication.topic.partitions;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link PartitionGeneration}, as the members of the cluster
 * tell each other of the generations they claim: the partition, the
 * generation and whether file recovery is complete.
 */
@Immutable
public final class PartitionGenerationSerialiser extends AbstractSerialiser<PartitionGeneration> {

    @Override
    public void write(OutputStream out, PartitionGeneration value) throws IOException {
        EncodedDataCodec.writeInt32(out, value.getPartition());
        EncodedDataCodec.writeInt32(out, value.getGeneration());
        EncodedDataCodec.writeBoolean(out, value.isFileRecoveryComplete());
    }

    @Override
    protected PartitionGeneration readUnchecked(InputStream in) throws IOException {
        final int partition = EncodedDataCodec.readInt32(in);
        final int generation = EncodedDataCodec.readInt32(in);
        return new PartitionGeneration(partition, generation, EncodedDataCodec.readBoolean(in));
    }
}
