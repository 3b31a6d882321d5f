/*
 * Encodes an UpdateTopicResponse by writing only its wrapped UpdateResult, as one byte from the
 * protocol 13 update source update response converter, so both message types share one byte layout
 * and one code table.
 */
package com.dortaria.diffusion.topics.update;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A serialiser for {@link UpdateTopicResponse} for protocol version 13.
 * This is encoded as the protocol {@link Protocol13UpdateSourceUpdateResponseSerialiser}.
 */
@CommandSerialiser(
    spec = "protocol13-update-topic-response",
    valueType = UpdateTopicResponse.class)
public class Protocol13UpdateTopicResponseSerialiser extends AbstractSerialiser<UpdateTopicResponse> {

    @Override
    protected UpdateTopicResponse readUnchecked(InputStream in) throws IOException {
        // The decoded result is wrapped in a new response, since the result is the only field
        // carried on the wire.
        return new UpdateTopicResponse(Protocol13UpdateSourceUpdateResponseSerialiser.CONVERTER.fromByte(EncodedDataCodec.readByte(in)));
    }

    @Override
    public void write(OutputStream out, UpdateTopicResponse response) throws IOException {
        // For example, a response holding INCOMPATIBLE_STATE is written as byte 10 and reads back
        // unchanged under the protocol 13 table.
        EncodedDataCodec.writeByte(out, Protocol13UpdateSourceUpdateResponseSerialiser.CONVERTER.toByte(response.getResponse()));
    }
}
