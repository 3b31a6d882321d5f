/*
 * Writes an UpdateSourceDeltaRequestWithPartitionContext as an int32 generation, then the session
 * description, then the embedded delta request, each of the last two through its own injected
 * serialiser, and reads them back in the same order to rebuild the container. The request part is
 * the full UpdateSourceDeltaRequestSerialiser layout, so a change to that layout changes this
 * message too.
 */
package com.dortaria.diffusion.topics.update;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.commands.routing.SessionDescriptionSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link UpdateSourceDeltaRequestWithPartitionContext}.
 */
@Immutable
@CommandSerialiser(
    spec = "update-source-delta-request-with-partition-context",
    valueType = UpdateSourceDeltaRequestWithPartitionContext.class)
public final class UpdateSourceDeltaRequestWithPartitionContextSerialiser
    extends AbstractSerialiser<UpdateSourceDeltaRequestWithPartitionContext> {

    private final UpdateSourceDeltaRequestSerialiser requestSerialiser;
    private final SessionDescriptionSerialiser sessionDescriptionSerialiser;

    /**
     * Constructor
     *
     * @param requestSerialiser The serialiser to use for writing the
     * update source delta request
     * @param sessionDescriptionSerialiser The serialiser to use for writing
     * the session description
     */
    public UpdateSourceDeltaRequestWithPartitionContextSerialiser(
        UpdateSourceDeltaRequestSerialiser requestSerialiser,
        SessionDescriptionSerialiser sessionDescriptionSerialiser) {
        this.requestSerialiser = requestSerialiser;
        this.sessionDescriptionSerialiser = sessionDescriptionSerialiser;
    }

    @Override
    public void write(OutputStream out, UpdateSourceDeltaRequestWithPartitionContext request)
        throws IOException {

        // The generation goes first as a fixed four-byte int32, before the two parts whose length
        // depends on their content.
        EncodedDataCodec.writeInt32(out, request.getGeneration());
        sessionDescriptionSerialiser.write(out, request.getSessionDescription());
        // The request goes last because its encoding ends with a length-prefixed delta, the last
        // field of the whole message.
        requestSerialiser.write(out, request.getRequest());
    }

    @Override
    protected UpdateSourceDeltaRequestWithPartitionContext readUnchecked(InputStream in)
        throws IOException {

        // Local variables fix the read order as generation, session, then request, which must
        // mirror write.
        int generation = EncodedDataCodec.readInt32(in);
        SessionDescription session = sessionDescriptionSerialiser.read(in);
        UpdateSourceDeltaRequest request = requestSerialiser.read(in);

        return new UpdateSourceDeltaRequestWithPartitionContext(
            generation,
            session,
            request);
    }
}
