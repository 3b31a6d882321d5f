/*
 * Encodes a topic source update result as one flag byte, followed by the response's code byte only
 * when the flag marks a failure, and decodes the same layout back into a constant.
 */
package com.dortaria.diffusion.sources.update;

import com.dortaria.diffusion.client.types.serialisation.ByteEnumConverter;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A serialiser for {@link TopicSourceUpdateResponse}s.
 */
public class TopicSourceUpdateResponseSerialiser extends
    AbstractSerialiser<TopicSourceUpdateResponse> {

    private static final ByteEnumConverter<TopicSourceUpdateResponse> CONVERTER =
        ByteEnumConverter.forClass(TopicSourceUpdateResponse.class);

    /**
     * Constructor.
     */
    public TopicSourceUpdateResponseSerialiser() {
        super(TopicSourceUpdateResponse.class);
    }

    @Override
    public void write(OutputStream out, TopicSourceUpdateResponse res)
        throws IOException {
        // SUCCESS is written as the single byte 0, while INVALID_UPDATER is written as 1 then 3.
        // SUCCESS's own code 0 is never put on the stream.
        EncodedDataCodec.writeByte(out, (byte) (res.isError() ? 1 : 0));
        if (res.isError()) {
            EncodedDataCodec.writeByte(out, res.getCode());
        }
    }

    @Override
    protected TopicSourceUpdateResponse readUnchecked(InputStream in)
        throws IOException {
        // Any non-zero flag counts as failure, so a code byte must follow it, and CONVERTER maps
        // that byte back to its constant.
        if (EncodedDataCodec.readByte(in) == 0) {
            return TopicSourceUpdateResponse.SUCCESS;
        } else {
            return CONVERTER.fromCode(EncodedDataCodec.readByte(in));
        }
    }
}
