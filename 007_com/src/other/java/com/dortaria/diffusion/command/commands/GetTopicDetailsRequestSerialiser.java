/*
 * Encodes a topic-details request as the topic path string followed by one level byte, and decodes
 * the same two fields in the same order. LEVEL_CONVERTER maps the level both ways: 0x01 is BASIC,
 * 0x02 is SCHEMA and 0x03 is FULL.
 */
package com.dortaria.diffusion.command.commands;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.topics.details.TopicDetails;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser for {@link GetTopicDetailsRequest}.
 *
 * Corresponds to the {@code get-topic-details-request} spec serialiser.
 */
@CommandSerialiser(
    spec = "get-topic-details-request",
    valueType = GetTopicDetailsRequest.class)
public final class GetTopicDetailsRequestSerialiser
    extends AbstractSerialiser<GetTopicDetailsRequest> {

    /* package */ static final EnumConverter<TopicDetails.Level> LEVEL_CONVERTER =
        new EnumConverter.Builder<>(TopicDetails.Level.class)
            .bimap(0x01, TopicDetails.Level.BASIC)
            .bimap(0x02, TopicDetails.Level.SCHEMA)
            .bimap(0x03, TopicDetails.Level.FULL)
            .build();

    @Override
    public void write(OutputStream out, GetTopicDetailsRequest value)
        throws IOException {
        EncodedDataCodec.writeString(out, value.getTopicPath());
        // The level must come after the path because readUnchecked consumes the fields in this
        // order.
        EncodedDataCodec.writeByte(out, LEVEL_CONVERTER.toByte(value.getLevel()));
    }

    @Override
    protected GetTopicDetailsRequest readUnchecked(InputStream in)
        throws IOException {
        // Java evaluates arguments left to right, so the path string is read before the level
        // byte, matching write.
        return new GetTopicDetailsRequest(
            EncodedDataCodec.readString(in),
            LEVEL_CONVERTER.fromByte(EncodedDataCodec.readByte(in))
        );
    }
}
