/*
 * Encodes an UpdateTopicRequest as its topic path string followed by its update, which the
 * injected UpdateSerialiser writes, and decodes them in the same order. The layout is
 * UpdateSourceUpdateRequestSerialiser's without the conversation id.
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
 * Serialiser for {@link UpdateTopicRequest}.
 *
 */
@Immutable
@CommandSerialiser(spec = "update-topic-request", valueType =  UpdateTopicRequest.class)
public final class UpdateTopicRequestSerialiser extends AbstractSerialiser<UpdateTopicRequest> {
    /**
     * Shared by write and readUnchecked, so the update is encoded and decoded by the same
     * serialiser.
     */
    private final UpdateSerialiser theUpdateSerialiser;

    /**
     * Constructor.
     *
     * @param updateSerialiser the serialiser for {@link Update}.
     */
    public UpdateTopicRequestSerialiser(UpdateSerialiser updateSerialiser) {
        super(UpdateTopicRequest.class);
        theUpdateSerialiser = updateSerialiser;
     }

    @Override
    public void write(OutputStream out, UpdateTopicRequest request) throws IOException {
        // Path first, because readUnchecked reads the string before handing the stream to the
        // update serialiser.
        EncodedDataCodec.writeString(out, request.getTopicPath());
        theUpdateSerialiser.write(out, request.getUpdate());
    }

    @Override
    protected UpdateTopicRequest readUnchecked(InputStream in) throws IOException {
        // Arguments evaluate left to right, so the path is consumed before theUpdateSerialiser
        // reads the update that follows it.
        return new UpdateTopicRequest(
            EncodedDataCodec.readString(in),
            theUpdateSerialiser.read(in));
    }
}
