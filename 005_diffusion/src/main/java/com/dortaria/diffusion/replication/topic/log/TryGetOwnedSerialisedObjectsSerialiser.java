/*
 * Encodes a TryGetOwnedSerialisedObjects as its generation alone, one 32-bit integer written and
 * read through EncodedDataCodec.
 */
package com.dortaria.diffusion.replication.topic.log;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link TryGetOwnedSerialisedObjects}.
 */
@Immutable
public final class TryGetOwnedSerialisedObjectsSerialiser extends
        AbstractSerialiser<TryGetOwnedSerialisedObjects> {

    @Override
    public void write(
            final OutputStream out,
            final TryGetOwnedSerialisedObjects value) throws IOException {
        EncodedDataCodec.writeInt32(out, value.getGeneration());
    }

    @Override
    protected TryGetOwnedSerialisedObjects readUnchecked(InputStream in)
            throws IOException {
        // This reads back exactly the single integer that write produces. Any new field in the
        // processor needs matching changes in both write and readUnchecked.
        return new TryGetOwnedSerialisedObjects(EncodedDataCodec.readInt32(in));
    }
}
