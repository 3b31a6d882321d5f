/*
 * Encodes a ClaimPartitionResult as a 32-bit generation followed by a boolean file recovery flag,
 * and decodes it in that same order.
 */
package com.dortaria.diffusion.replication.partitions;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link ClaimPartitionResult}.
 *
 */
@Immutable
public final class ClaimPartitionResultSerialiser
        extends AbstractSerialiser<ClaimPartitionResult> {

    @Override
    public void write(
            OutputStream out,
            ClaimPartitionResult object) throws IOException {

        EncodedDataCodec.writeInt32(out, object.getNewGeneration());
        EncodedDataCodec.writeBoolean(out, object.isFileRecoveryComplete());
    }

    @Override
    protected ClaimPartitionResult readUnchecked(InputStream in)
            throws IOException {

        // Fields are read in the order write emits them, so changing the order on only one side
        // would misread the stream.
        final int newGeneration = EncodedDataCodec.readInt32(in);
        final boolean fileRecoveryComplete = EncodedDataCodec.readBoolean(in);

        // A new immutable result is built from the decoded pair.
        return new ClaimPartitionResult(newGeneration, fileRecoveryComplete);
    }
}
