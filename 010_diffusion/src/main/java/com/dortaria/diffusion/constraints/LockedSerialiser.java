/*
 * Writes a Locked constraint as its lock name followed by its sequence number, and reads them back
 * in that order to rebuild it.
 */
package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link Locked}: the lock name, then the sequence.
 */
@Immutable
final class LockedSerialiser extends AbstractSerialiser<Locked> {

    @Override
    public void write(OutputStream out, Locked value) throws IOException {
        EncodedDataCodec.writeString(out, value.getLockName());
        EncodedDataCodec.writeInt64(out, value.getSequence());
    }

    @Override
    protected Locked readUnchecked(InputStream in) throws IOException {
        // The name is read first because write emits it before the sequence; swapping the two
        // reads would misread the stream.
        final String lockName = EncodedDataCodec.readString(in);
        return new Locked(lockName, EncodedDataCodec.readInt64(in));
    }
}
