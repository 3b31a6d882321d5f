/*
 * Encodes an UpdateTopicSetRequest as its topic path string followed by its value byte array, and
 * decodes them in that same order. No conversation id is carried, whereas
 * UpdateSourceSetRequestSerialiser writes one first.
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
 * Serialiser for {@link UpdateTopicSetRequest}.
 *
 */
@Immutable
@CommandSerialiser(spec = "update-topic-set-request", valueType = UpdateTopicSetRequest.class)
public final class UpdateTopicSetRequestSerialiser extends AbstractSerialiser<UpdateTopicSetRequest> {

    /**
     * Constructor.
     */
    public UpdateTopicSetRequestSerialiser() {
        super(UpdateTopicSetRequest.class);
    }

    @Override
    public void write(OutputStream out, UpdateTopicSetRequest request) throws IOException {
        // Path before value; reordering these writes without reordering the reads would misparse
        // the stream.
        EncodedDataCodec.writeString(out, request.getTopicPath());
        EncodedDataCodec.writeByteArray(out, request.getValue());
    }

    @Override
    protected UpdateTopicSetRequest readUnchecked(InputStream in) throws IOException {
        // Java evaluates arguments left to right, so the string is read before the byte array,
        // matching write.
        return new UpdateTopicSetRequest(
            EncodedDataCodec.readString(in),
            EncodedDataCodec.readByteArray(in));
    }
}
