/*
 * Encodes a request to set a topic's value as the topic path string followed by the value bytes
 * with a 32-bit length prefix. It decodes the same pair into a request that holds the bytes in an
 * array-backed value. The class takes no collaborators.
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
 * Serialiser for {@link UpdateTopicSetRequest}s.
 *
 */
@Immutable
@CommandSerialiser(spec = "update-topic-set-request",
    valueType = UpdateTopicSetRequest.class)
public final class UpdateTopicSetRequestSerialiser
    extends AbstractSerialiser<UpdateTopicSetRequest> {

    /**
     * Constructor.
     */
    public UpdateTopicSetRequestSerialiser() {
    }

    @Override
    public void write(OutputStream out, UpdateTopicSetRequest request)
        throws IOException {

        EncodedDataCodec.writeString(out, request.getTopicPath());
        final IBytes value = request.getValue();
        // Unlike the delta request, no placeholder integer sits between the path and the value, so
        // the two formats are not interchangeable.
        EncodedDataCodec.writeInt32(out, value.length());
        value.copyTo(out);
    }

    @Override
    protected UpdateTopicSetRequest readUnchecked(InputStream in)
        throws IOException {

        return new UpdateTopicSetRequest(
            EncodedDataCodec.readString(in),
            new ArrayIBytes(EncodedDataCodec.readByteArray(in)));
    }
}
