/*
 * Converts a topic update request to and from a stream as a topic path string followed by the
 * update. Encoding of the update is delegated to an injected update serialiser. Writing and
 * reading use the same order, so readUnchecked takes the fields back in the order write emitted
 * them.
 */
package com.dortaria.diffusion.topics.update;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.content.update.UpdateSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link UpdateTopicRequest}s.
 *
 */
@Immutable
@CommandSerialiser(spec = "update-topic-request",
    valueType = UpdateTopicRequest.class)
public final class UpdateTopicRequestSerialiser
    extends AbstractSerialiser<UpdateTopicRequest> {

    private final UpdateSerialiser theUpdateSerialiser;

    /**
     * Constructor.
     *
     * @param updateSerialiser the update serialiser.
     */
    public UpdateTopicRequestSerialiser(UpdateSerialiser updateSerialiser) {

        theUpdateSerialiser = updateSerialiser;
    }

    @Override
    public void write(OutputStream out, UpdateTopicRequest request)
        throws IOException {

        EncodedDataCodec.writeString(out, request.getTopicPath());
        // The path goes first, so the update bytes begin right after the encoded string, which is
        // where readUnchecked hands the stream to the update serialiser.
        theUpdateSerialiser.write(out, request.getUpdate());
    }

    @Override
    protected UpdateTopicRequest readUnchecked(InputStream in)
        throws IOException {

        return new UpdateTopicRequest(
            EncodedDataCodec.readString(in),
            theUpdateSerialiser.read(in));
    }
}
