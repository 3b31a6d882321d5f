/*
 * Encodes a create-update-stream response as its stream id, followed by a retains-value flag and a
 * supports-conflation flag. The id is written and read by the UpdateStreamIdSerialiser given at
 * construction. Unlike the protocol 15 form, which always builds the response with both flags true
 * on read, this form carries the two flags on the stream.
 */
package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link CreateUpdateStreamResponse} from protocol 19: the stream id, whether the
 * topic retains its value, and whether it supports conflation.
 */
@Immutable
@CommandSerialiser(spec = "protocol19-create-update-stream-response", valueType = CreateUpdateStreamResponse.class)
public final class Protocol19CreateUpdateStreamResponseSerialiser extends AbstractSerialiser<CreateUpdateStreamResponse> {

    private final UpdateStreamIdSerialiser theStreamIdSerialiser;

    /**
     * Constructor.
     *
     * @param streamIdSerialiser the stream id serialiser
     */
    public Protocol19CreateUpdateStreamResponseSerialiser(UpdateStreamIdSerialiser streamIdSerialiser) {
        theStreamIdSerialiser = streamIdSerialiser;
    }

    @Override
    public void write(OutputStream out, CreateUpdateStreamResponse value) throws IOException {
        theStreamIdSerialiser.write(out, value.getStreamId());
        EncodedDataCodec.writeBoolean(out, value.isRetainsValue());
        EncodedDataCodec.writeBoolean(out, value.isSupportsConflation());
    }

    @Override
    protected CreateUpdateStreamResponse readUnchecked(InputStream in) throws IOException {
        // The id comes first, read by the same id serialiser that wrote it.
        final UpdateStreamId streamId = theStreamIdSerialiser.readUnchecked(in);
        final boolean retainsValue = EncodedDataCodec.readBoolean(in);
        // Conflation comes after retains value; both are booleans, so reading them in the other
        // order would swap them without error.
        final boolean supportsConflation = EncodedDataCodec.readBoolean(in);
        return new CreateUpdateStreamResponse(streamId, retainsValue, supportsConflation);
    }
}
