/*
 * Encodes a topic delta request as the topic path, a placeholder 32-bit integer and the delta
 * bytes preceded by their length. Decoding reads the same three items back in that order and wraps
 * the bytes in an array-backed value. The class needs no collaborators.
 */
package com.dortaria.diffusion.topics.update;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.bytes.ArrayIBytes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link UpdateTopicDeltaRequest}s.
 *
 */
@Immutable
@CommandSerialiser(spec = "update-topic-delta-request",
    valueType = UpdateTopicDeltaRequest.class)
public final class UpdateTopicDeltaRequestSerialiser
    extends AbstractSerialiser<UpdateTopicDeltaRequest> {

    /**
     * Constructor.
     */
    public UpdateTopicDeltaRequestSerialiser() {
    }

    @Override
    public void write(OutputStream out, UpdateTopicDeltaRequest request)
        throws IOException {

        EncodedDataCodec.writeString(out, request.getTopicPath());
        // Unused field, always written as zero.
        EncodedDataCodec.writeInt32(out, 0);
        final IBytes value = request.getDelta();
        // The delta is written as its length as a 32-bit integer followed by its raw bytes, which
        // is the pair that readUnchecked takes back with a single readByteArray call.
        EncodedDataCodec.writeInt32(out, value.length());
        value.copyTo(out);
    }

    @Override
    protected UpdateTopicDeltaRequest readUnchecked(InputStream in)
        throws IOException {

        final String path = EncodedDataCodec.readString(in);
        // Unused field, read and ignored.
        EncodedDataCodec.readInt32(in);
        // The placeholder integer has already been read past, so this read starts at the delta's
        // length prefix.
        final ArrayIBytes delta =
            new ArrayIBytes(EncodedDataCodec.readByteArray(in));

        return new UpdateTopicDeltaRequest(path, delta);
    }
}
