/*
 * Converts MarkPartitionFileRecoveryComplete commands to and from a stream as just two 32-bit
 * integers, generation then update, since the command carries no other data.
 */
package com.dortaria.diffusion.replication.topic.log;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for an {@link MarkPartitionFileRecoveryComplete} command object.
 */
@Immutable
public final class MarkPartitionFileRecoveryCompleteSerialiser
extends AbstractSerialiser<MarkPartitionFileRecoveryComplete> {

    @Override
    public void write(OutputStream out, MarkPartitionFileRecoveryComplete value) throws IOException {
        EncodedDataCodec.writeInt32(out, value.getGeneration());
        EncodedDataCodec.writeInt32(out, value.getUpdate());
    }

    @Override
    protected MarkPartitionFileRecoveryComplete readUnchecked(InputStream stream) throws IOException {
        int generation = EncodedDataCodec.readInt32(stream);
        int update = EncodedDataCodec.readInt32(stream);
        // Reading in write order rebuilds a processor that expects the same generation and update
        // as the one that was sent.
        return new MarkPartitionFileRecoveryComplete(generation, update);
    }
}
