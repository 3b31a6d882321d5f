package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link CreateUpdateStreamResponse} before protocol 19: the stream id only. A
 * response read this way retains its value and supports conflation.
 */
@Immutable
@CommandSerialiser(spec = "protocol15-create-update-stream-response", valueType = CreateUpdateStreamResponse.class)
public final class Protocol15CreateUpdateStreamResponseSerialiser extends AbstractSerialiser<CreateUpdateStreamResponse> {

    private final UpdateStreamIdSerialiser theStreamIdSerialiser;

    /**
     * Constructor.
     *
     * @param streamIdSerialiser the stream id serialiser
     */
    public Protocol15CreateUpdateStreamResponseSerialiser(UpdateStreamIdSerialiser streamIdSerialiser) {
        theStreamIdSerialiser = streamIdSerialiser;
    }

    @Override
    public void write(OutputStream out, CreateUpdateStreamResponse value) throws IOException {
        theStreamIdSerialiser.write(out, value.getStreamId());
    }

    @Override
    protected CreateUpdateStreamResponse readUnchecked(InputStream in) throws IOException {
        return new CreateUpdateStreamResponse(theStreamIdSerialiser.readUnchecked(in), true, true);
    }
}
