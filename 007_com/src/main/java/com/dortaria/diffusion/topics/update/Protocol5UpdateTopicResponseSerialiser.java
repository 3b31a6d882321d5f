/*
 * Encodes an UpdateTopicResponse as just the code byte for its UpdateResult, taken from the
 * protocol 5 update source converter. Unlike that serialiser, it writes no error flag, so SUCCESS
 * is sent as byte 0 rather than being left out.
 */
package com.dortaria.diffusion.topics.update;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A serialiser for {@link UpdateTopicResponse} for protocol version 5.
 * The result is encoded as a single byte using the converter of
 * {@link Protocol5UpdateSourceUpdateResponseSerialiser}.
 */
@CommandSerialiser(
    spec = "protocol5-update-topic-response",
    valueType = UpdateTopicResponse.class)
public class Protocol5UpdateTopicResponseSerialiser extends AbstractSerialiser<UpdateTopicResponse> {

    @Override
    protected UpdateTopicResponse readUnchecked(InputStream in) throws IOException {
        // Reads exactly one byte with no flag before it; an incoming 9 or 10 decodes as
        // INCOMPATIBLE_UPDATE through the shared table.
        return new UpdateTopicResponse(Protocol5UpdateSourceUpdateResponseSerialiser.CONVERTER.fromByte(EncodedDataCodec.readByte(in)));
    }

    @Override
    public void write(OutputStream out, UpdateTopicResponse response) throws IOException {
        // Every response, successful or not, is written as one byte, matching the single byte
        // readUnchecked takes.
        EncodedDataCodec.writeByte(out, Protocol5UpdateSourceUpdateResponseSerialiser.CONVERTER.toByte(response.getResponse()));
    }
}
