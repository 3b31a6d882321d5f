/*
 * Encodes a GetTopicDetailsRequest as its topic path string followed by one byte for the requested
 * TopicDetails.Level code, and decodes the same two fields in that order.
 */
package com.dortaria.diffusion.command.commands;

import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.client.types.serialisation.ByteEnumConverter;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialises a {@link GetTopicDetailsRequest}
 */
public final class GetTopicDetailsRequestSerialiser extends
        AbstractSerialiser<GetTopicDetailsRequest> {

    /**
     * Maps level bytes back to TopicDetails.Level and is built once per serialiser instance.
     */
    private final ByteEnumConverter<TopicDetails.Level> detailsLevelConverter =
            ByteEnumConverter.forClass(TopicDetails.Level.class);

    public GetTopicDetailsRequestSerialiser() {
        super(GetTopicDetailsRequest.class);
    }

    @Override
    public void write(OutputStream out, GetTopicDetailsRequest request) throws IOException {
        EncodedDataCodec.writeString(out, request.getTopicPath());
        EncodedDataCodec.writeByte(out, request.getLevel().getCode());
    }

    @Override
    protected GetTopicDetailsRequest readUnchecked(InputStream in)
            throws IOException {
        // Java evaluates arguments left to right, so the path is read before the level byte,
        // matching the order write uses.
        return new GetTopicDetailsRequest(EncodedDataCodec.readString(in), 
                detailsLevelConverter.fromCode(EncodedDataCodec.readByte(in)));
    }    

}
