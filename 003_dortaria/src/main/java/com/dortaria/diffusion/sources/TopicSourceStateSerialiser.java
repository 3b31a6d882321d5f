/*
 * Writes a TopicSourceState as its single byte code and reads it back by mapping that byte to the
 * matching constant through a converter built once for the enum.
 */
package com.dortaria.diffusion.sources;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.utils.tuple.EncodedEnum;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser for {@link TopicSourceState}.
 *
 */
public class TopicSourceStateSerialiser extends AbstractSerialiser<TopicSourceState> {

    private static final EncodedEnum.Converter<Byte, TopicSourceState> CONVERTER = EncodedEnum.Converter.forClass(TopicSourceState.class);

    /**
     * Constructor.
     */
    public TopicSourceStateSerialiser() {
        super(TopicSourceState.class);
    }

    @Override
    public void write(OutputStream out, TopicSourceState req) throws IOException {
        // For example, ACTIVE is written as the byte 1 and STANDBY as the byte 3.
        EncodedDataCodec.writeByte(out, req.getValue());
    }

    @Override
    protected TopicSourceState readUnchecked(InputStream in) throws IOException {
        return CONVERTER.get(EncodedDataCodec.readByte(in));
    }
}
