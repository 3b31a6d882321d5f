/*
 * Encodes an UpdateTopicResponse as exactly one byte: the converter code of the
 * UpdateSourceUpdateResponse it wraps. Success is written as 0 with no separate flag byte, unlike
 * the flag-then-code form that UpdateSourceUpdateResponseSerialiser writes. Decoding maps the byte
 * back through the same converter and wraps the result in a new UpdateTopicResponse.
 */
package com.dortaria.diffusion.topics.update;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser for {@link UpdateTopicResponse}.
 *
 */
@CommandSerialiser(spec = "update-topic-response", valueType = UpdateTopicResponse.class)
public class UpdateTopicResponseSerialiser  extends AbstractSerialiser<UpdateTopicResponse> {

    /**
     * The same code table that UpdateSourceUpdateResponseSerialiser uses, so the two encodings
     * agree on every code byte.
     */
    private static final UpdateSourceUpdateResponseConverter CONVERTER =
        new UpdateSourceUpdateResponseConverter();

    /**
     * Constructor.
     */
    public UpdateTopicResponseSerialiser() {
        super(UpdateTopicResponse.class);
    }

    @Override
    protected UpdateTopicResponse readUnchecked(InputStream in) throws IOException {

        // Reads exactly one byte; with no flag byte, a 0 here decodes to SUCCESS through the
        // converter.
        UpdateSourceUpdateResponse sourceUpdateResponse = CONVERTER.fromByte(EncodedDataCodec.readByte(in));

        return new UpdateTopicResponse(sourceUpdateResponse);
    }

    @Override
    public void write(OutputStream out, UpdateTopicResponse response) throws IOException {
        // For example, MISSING_TOPIC is written as the single byte 4, and SUCCESS as 0.
        EncodedDataCodec.writeByte(out, CONVERTER.toByte(response.getResponse()));
    }
}
