/*
 * Converts a DeregisterGlobalScopeHandler to and from a stream as a single encoded string, its
 * server UUID. The methods stay symmetric because readUnchecked consumes exactly the one string
 * that write emits.
 */
package com.dortaria.diffusion.clustering.routing.hazelcast.serialisers;

import com.dortaria.diffusion.clustering.routing.hazelcast.DeregisterGlobalScopeHandler;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A serialiser for {@link DeregisterGlobalScopeHandler}.
 */
public final class DeregisterGlobalScopeHandlerSerialiser extends AbstractSerialiser<DeregisterGlobalScopeHandler> {

    @Override
    protected DeregisterGlobalScopeHandler readUnchecked(final InputStream in) throws IOException {
        // The server UUID is the only field on the wire, so any field added to the message needs a
        // matching read here and write below, in the same position.
        return new DeregisterGlobalScopeHandler(
            EncodedDataCodec.readString(in)
        );
    }

    @Override
    public void write(final OutputStream out, final DeregisterGlobalScopeHandler value) throws IOException {
        EncodedDataCodec.writeString(out, value.getServerUuid());
    }
}
