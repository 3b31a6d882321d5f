/*
 * Encodes a lock removal as its 64-bit sequence alone and rebuilds it from that value, since the
 * sequence is the processor's only field.
 */
package com.dortaria.diffusion.hazelcast.sessionlocks;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link RemoveSessionLock} objects.
 *
 */
@Immutable
public final class RemoveSessionLockSerialiser extends AbstractSerialiser<RemoveSessionLock> {

    @Override
    public void write(OutputStream out, RemoveSessionLock event) throws IOException {
        EncodedDataCodec.writeInt64(out, event.getSequence());
    }

    @Override
    protected RemoveSessionLock readUnchecked(InputStream in) throws IOException {
        // The value must be read as 64 bits to match writeInt64 on the write side.
        final long sequence = EncodedDataCodec.readInt64(in);
        return new RemoveSessionLock(sequence);
    }
}
