/*
 * Encodes a request to apply one update to an update stream. The stream id goes first through
 * UpdateStreamIdSerialiser, then a 32-bit length and the update's bytes. Reading reverses this
 * order and wraps the bytes it gets in an ArrayIBytes.
 */
package com.dortaria.diffusion.topics.update.update.stream;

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
 * Serialiser for {@link UpdateStreamRequest}: the stream id, then the length-prefixed update.
 */
@Immutable
@CommandSerialiser(spec = "update-stream-request", valueType = UpdateStreamRequest.class)
public final class UpdateStreamRequestSerialiser extends AbstractSerialiser<UpdateStreamRequest> {

    private final UpdateStreamIdSerialiser theStreamIdSerialiser;

    /**
     * Constructor.
     *
     * @param streamIdSerialiser the stream id serialiser
     */
    public UpdateStreamRequestSerialiser(UpdateStreamIdSerialiser streamIdSerialiser) {
        theStreamIdSerialiser = streamIdSerialiser;
    }

    @Override
    public void write(OutputStream out, UpdateStreamRequest value) throws IOException {
        theStreamIdSerialiser.write(out, value.getStreamId());
        final IBytes update = value.getUpdate();
        // The length goes before the bytes so the end of the update can be found. For example, a
        // 5-byte update is written as the int 5 followed by its 5 bytes.
        EncodedDataCodec.writeInt32(out, update.length());
        update.copyTo(out);
    }

    @Override
    protected UpdateStreamRequest readUnchecked(InputStream in) throws IOException {
        // The stream id comes first, matching the write order, so the id serialiser must consume
        // exactly its own fields before the update is read.
        final UpdateStreamId streamId = theStreamIdSerialiser.readUnchecked(in);
        return new UpdateStreamRequest(streamId, new ArrayIBytes(EncodedDataCodec.readByteArray(in)));
    }
}
