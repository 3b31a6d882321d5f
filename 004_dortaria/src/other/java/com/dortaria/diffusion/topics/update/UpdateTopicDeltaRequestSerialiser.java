/*
 * Encodes an UpdateTopicDeltaRequest as topic path, Int32 delta id and delta bytes, in that order,
 * and reads them back in the same order. This is the UpdateSourceDeltaRequestSerialiser layout
 * without the leading conversation id.
 */
package com.dortaria.diffusion.topics.update;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link UpdateTopicDeltaRequest}.
 *
 */
@Immutable
@CommandSerialiser(spec = "update-topic-delta-request", valueType = UpdateTopicDeltaRequest.class)
public final class UpdateTopicDeltaRequestSerialiser extends AbstractSerialiser<UpdateTopicDeltaRequest> {

    /**
     * Constructor.
     */
    public UpdateTopicDeltaRequestSerialiser() {
        super(UpdateTopicDeltaRequest.class);
    }

    @Override
    public void write(OutputStream out, UpdateTopicDeltaRequest request) throws IOException {
        EncodedDataCodec.writeString(out, request.getTopicPath());
        // The delta id goes between path and delta, the position where readUnchecked expects it.
        EncodedDataCodec.writeInt32(out, request.getDeltaId());
        EncodedDataCodec.writeByteArray(out, request.getDelta());
    }

    @Override
    protected UpdateTopicDeltaRequest readUnchecked(InputStream in) throws IOException {
        // Java evaluates the three reads left to right, matching write's order: path, delta id,
        // delta.
        return new UpdateTopicDeltaRequest(
            EncodedDataCodec.readString(in),
            EncodedDataCodec.readInt32(in),
            EncodedDataCodec.readByteArray(in));
    }
}
