/*
 * Encodes a GetTopicDetailsRequest as its topic path string followed by one level byte, and
 * decodes that same layout back into a new request, under the spec "get-topic-details-request".
 */
package com.dortaria.diffusion.command.commands;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * {@link Serialiser Serialiser} for a {@link GetTopicDetailsRequest}.
 */
@CommandSerialiser(
        spec = "get-topic-details-request",
        valueType = GetTopicDetailsRequest.class
)
public final class GetTopicDetailsRequestSerialiser extends AbstractSerialiser<GetTopicDetailsRequest> {

    /**
     * Each serialiser instance holds its own level converter, which maps BASIC, SCHEMA and FULL to
     * bytes 1, 2 and 3.
     */
    private final TopicDetailsLevelConverter levelConverter = new TopicDetailsLevelConverter();

    /**
     * Constructor.
     */
    public GetTopicDetailsRequestSerialiser() {
        super(GetTopicDetailsRequest.class);
    }

    @Override
    public void write(OutputStream out, GetTopicDetailsRequest data) throws IOException {
        EncodedDataCodec.writeString(out, data.getTopicPath());
        // The level byte must follow the path, because readUnchecked reads the two fields in that
        // order.
        EncodedDataCodec.writeByte(out, levelConverter.toByte(data.getLevel()));
    }

    @Override
    protected GetTopicDetailsRequest readUnchecked(InputStream in) throws IOException {
        // Java evaluates arguments left to right, so the path string is read before the level
        // byte, matching the order in write.
        return new GetTopicDetailsRequest(
                EncodedDataCodec.readString(in),
                levelConverter.fromByte(EncodedDataCodec.readByte(in)));
    }
}
