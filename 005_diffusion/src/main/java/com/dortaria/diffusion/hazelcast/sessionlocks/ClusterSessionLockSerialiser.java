/*
 * Encodes a lock allocation as the locked server's id, the owner and the sequence, in that order,
 * and decodes them in the same order. The backup claim serialiser reuses this layout, so changing
 * it changes both formats.
 */
package com.dortaria.diffusion.hazelcast.sessionlocks;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link ClusterLockAllocation} objects.
 *
 */
@Immutable
public final class ClusterSessionLockSerialiser extends AbstractSerialiser<ClusterLockAllocation> {

    @Override
    public void write(OutputStream out, ClusterLockAllocation allocation) throws IOException {
        EncodedDataCodec.writeString(out, allocation.getServerUuid());
        EncodedDataCodec.writeString(out, allocation.getOwner());
        // The sequence is a long, so it is written as a full 64-bit value and read back with the
        // matching readInt64.
        EncodedDataCodec.writeInt64(out, allocation.getSequence());
    }

    @Override
    protected ClusterLockAllocation readUnchecked(InputStream in) throws IOException {
        final String uuid = EncodedDataCodec.readString(in);
        final String owner = EncodedDataCodec.readString(in);
        final long sequence = EncodedDataCodec.readInt64(in);
        return new ClusterLockAllocation(uuid, owner, sequence);
    }
}
