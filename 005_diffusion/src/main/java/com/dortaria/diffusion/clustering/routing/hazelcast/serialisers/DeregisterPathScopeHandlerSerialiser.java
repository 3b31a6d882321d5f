/*
 * Converts a DeregisterPathScopeHandler to and from a stream as two encoded strings, the path
 * followed by the server UUID.
 */
package com.dortaria.diffusion.clustering.routing.hazelcast.serialisers;

import com.dortaria.diffusion.clustering.routing.hazelcast.DeregisterPathScopeHandler;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A serialiser for {@link DeregisterPathScopeHandler}.
 */
public final class DeregisterPathScopeHandlerSerialiser extends AbstractSerialiser<DeregisterPathScopeHandler> {

    @Override
    protected DeregisterPathScopeHandler readUnchecked(final InputStream in) throws IOException {
        // Java evaluates arguments left to right, so the first string read, which write emits as
        // the path, goes to the first constructor argument. Swapping the write order would
        // silently swap path and UUID on read.
        return new DeregisterPathScopeHandler(
            EncodedDataCodec.readString(in),
            EncodedDataCodec.readString(in)
        );
    }

    @Override
    public void write(final OutputStream out, final DeregisterPathScopeHandler value) throws IOException {
        EncodedDataCodec.writeString(out, value.getPath());
        EncodedDataCodec.writeString(out, value.getServerUuid());
    }
}
