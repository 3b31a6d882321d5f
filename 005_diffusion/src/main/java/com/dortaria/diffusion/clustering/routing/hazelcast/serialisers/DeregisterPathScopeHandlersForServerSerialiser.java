/*
 * Converts a DeregisterPathScopeHandlersForServer to and from a stream as one encoded string
 * holding the server UUID. readUnchecked consumes exactly what write emits.
 */
package com.dortaria.diffusion.clustering.routing.hazelcast.serialisers;

import com.dortaria.diffusion.clustering.routing.hazelcast.DeregisterPathScopeHandlersForServer;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A serialiser for {@link DeregisterPathScopeHandlersForServer}.
 */
public final class DeregisterPathScopeHandlersForServerSerialiser
        extends AbstractSerialiser<DeregisterPathScopeHandlersForServer> {

    @Override
    protected DeregisterPathScopeHandlersForServer readUnchecked(final InputStream in) throws IOException {
        // The single string read here is the server UUID written below. Reading or writing any
        // more would misalign the stream for whatever value follows.
        return new DeregisterPathScopeHandlersForServer(
            EncodedDataCodec.readString(in)
        );
    }

    @Override
    public void write(final OutputStream out, final DeregisterPathScopeHandlersForServer value) throws IOException {
        EncodedDataCodec.writeString(out, value.getServerUuid());
    }
}
