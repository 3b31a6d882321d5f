/*
 * Encodes and decodes the outcome of creating a remote server as an error list, optionally
 * followed by one remote server. The error reports are written first through the error report
 * serialiser, and whether that list is empty decides the rest. An empty list is followed by the
 * server, and a non-empty list ends the value. The server layout comes from the remote server
 * serialiser passed in, so a subclass picks the protocol version through the serialisers it
 * supplies.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.types.ErrorReportSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Base class for {@link CreateRemoteServerResult} serialisers.
 */
abstract class AbstractCreateRemoteServerResultSerialiser extends AbstractSerialiser<CreateRemoteServerResult> {

    private final AbstractRemoteServerSerialiser theRemoteServerSerialiser;
    private final ErrorReportSerialiser theErrorReportSerialiser;

    /**
     * Constructor.
     *
     * @param remoteServerSerialiser The serialiser to use to serialise a remote server.
     * @param errorReportSerialiser The serialiser to use to serialise an {@link ErrorReport}.
     */
    AbstractCreateRemoteServerResultSerialiser(
        final AbstractRemoteServerSerialiser remoteServerSerialiser,
        final ErrorReportSerialiser errorReportSerialiser) {

        theRemoteServerSerialiser = remoteServerSerialiser;
        theErrorReportSerialiser = errorReportSerialiser;
    }

    @Override
    public final void write(OutputStream out, CreateRemoteServerResult value) throws IOException {
        final List<ErrorReport> errors = value.getErrors();
        EncodedDataCodec.writeCollection(out, theErrorReportSerialiser, errors);

        // The server is written only on success, so the reader must decode the error list before
        // it knows whether a server follows.
        if (errors.isEmpty()) {
            theRemoteServerSerialiser.write(out, value.getRemoteServer());
        }
    }

    @Override
    protected final CreateRemoteServerResult readUnchecked(final InputStream in) throws IOException {
        final List<ErrorReport> errors = EncodedDataCodec.readList(in, theErrorReportSerialiser);
        final RemoteServers.RemoteServer remoteServer;

        if (errors.isEmpty()) {
            remoteServer = theRemoteServerSerialiser.read(in);
        } else {
            // With any errors nothing more was written. For example, one error report gives a
            // result holding that report and a null server.
            remoteServer = null;
        }

        return new CreateRemoteServerResult(remoteServer, errors);
    }
}
