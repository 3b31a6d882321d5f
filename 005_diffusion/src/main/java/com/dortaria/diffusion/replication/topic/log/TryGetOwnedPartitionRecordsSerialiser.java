/*
 * Encodes a TryGetOwnedPartitionRecords as its single generation value, written and read as one
 * 32-bit integer through EncodedDataCodec.
 */
package com.dortaria.diffusion.replication.topic.log;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser for {@link TryGetOwnedPartitionRecords}.
 */
public final class TryGetOwnedPartitionRecordsSerialiser extends
        AbstractSerialiser<TryGetOwnedPartitionRecords> {

    @Override
    public void write(
            final OutputStream out,
            final TryGetOwnedPartitionRecords value) throws IOException {
        EncodedDataCodec.writeInt32(out, value.getGeneration());
    }

    @Override
    protected TryGetOwnedPartitionRecords readUnchecked(InputStream in)
            throws IOException {
        // This reads exactly the one integer that write emits, so the two must change together if
        // the processor gains state.
        return new TryGetOwnedPartitionRecords(EncodedDataCodec.readInt32(in));
    }
}
