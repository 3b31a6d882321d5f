/*
 * Converts a RegisterPathScopeHandler to and from a stream as two encoded strings, path first and
 * then server UUID, the same layout as the deregister message.
 */
package com.dortaria.diffusion.clustering.routing.hazelcast.serialisers;

import com.dortaria.diffusion.clustering.routing.hazelcast.RegisterPathScopeHandler;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A serialiser for {@link RegisterPathScopeHandler}.
 */
public final class RegisterPathScopeHandlerSerialiser extends AbstractSerialiser<RegisterPathScopeHandler> {

    @Override
    protected RegisterPathScopeHandler readUnchecked(final InputStream in) throws IOException {
        // Arguments are evaluated left to right, so the first string read becomes the first
        // constructor argument. write must keep path before UUID, or the two would swap on read
        // without any error.
        return new RegisterPathScopeHandler(
            EncodedDataCodec.readString(in),
            EncodedDataCodec.readString(in)
        );
    }

    @Override
    public void write(final OutputStream out, final RegisterPathScopeHandler value) throws IOException {
        EncodedDataCodec.writeString(out, value.getPath());
        EncodedDataCodec.writeString(out, value.getServerUuid());
    }
}
