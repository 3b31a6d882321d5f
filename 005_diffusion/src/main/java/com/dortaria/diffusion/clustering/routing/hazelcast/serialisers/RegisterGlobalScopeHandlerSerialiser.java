/*
 * Converts a RegisterGlobalScopeHandler to and from a stream as a single encoded string, the
 * server UUID. This is the same layout the deregister message uses.
 */
package com.dortaria.diffusion.clustering.routing.hazelcast.serialisers;

import com.dortaria.diffusion.clustering.routing.hazelcast.RegisterGlobalScopeHandler;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A serialiser for {@link RegisterGlobalScopeHandler}.
 */
public final class RegisterGlobalScopeHandlerSerialiser extends AbstractSerialiser<RegisterGlobalScopeHandler> {

    @Override
    protected RegisterGlobalScopeHandler readUnchecked(final InputStream in) throws IOException {
        // readUnchecked consumes exactly the one string that write emits, which keeps the stream
        // aligned for the next value.
        return new RegisterGlobalScopeHandler(
            EncodedDataCodec.readString(in)
        );
    }

    @Override
    public void write(final OutputStream out, final RegisterGlobalScopeHandler value) throws IOException {
        EncodedDataCodec.writeString(out, value.getServerUuid());
    }
}
