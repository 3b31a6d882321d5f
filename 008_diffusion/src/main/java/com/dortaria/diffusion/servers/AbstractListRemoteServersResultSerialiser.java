/*
 * Encodes and decodes the result of listing remote servers as one collection, with each element
 * laid out by the remote server serialiser given to the constructor. Both directions hand the work
 * to the codec's collection helpers, so that serialiser fixes the element format and the protocol
 * version.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base class for {@link ListRemoteServersResult} serialisers.
 */
abstract class AbstractListRemoteServersResultSerialiser extends AbstractSerialiser<ListRemoteServersResult> {

    private final AbstractRemoteServerSerialiser theRemoteServerSerialiser;

    /**
     * Constructor.
     *
     * @param remoteServerSerialiser The serialiser to use to serialise a remote server.
     */
    AbstractListRemoteServersResultSerialiser(final AbstractRemoteServerSerialiser remoteServerSerialiser) {
        // Write and read share this one serialiser, so both sides use the same element layout.
        theRemoteServerSerialiser = remoteServerSerialiser;
    }

    @Override
    public final void write(OutputStream out, ListRemoteServersResult value) throws IOException {
        EncodedDataCodec.writeCollection(out, theRemoteServerSerialiser, value.getServers());
    }

    @Override
    protected final ListRemoteServersResult readUnchecked(final InputStream in) throws IOException {
        return new ListRemoteServersResult(EncodedDataCodec.readList(in, theRemoteServerSerialiser));
    }
}
