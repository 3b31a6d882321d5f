/*
 * Encodes an UpdateSourceState as the single byte its getValue returns, for example ACTIVE as 1
 * and STANDBY as 3. A byte is decoded back to a state through a converter built from the enum's
 * own codes.
 */
package com.dortaria.diffusion.topics.update;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.utils.tuple.EncodedEnum;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser for {@link UpdateSourceState}.
 */
@CommandSerialiser(spec = "update-source-state", valueType = UpdateSourceState.class)
public class UpdateSourceStateSerialiser extends AbstractSerialiser<UpdateSourceState> {
    /**
     * Built once for the class from UpdateSourceState, so decoding follows whatever codes the enum
     * constants declare.
     */
    private static final EncodedEnum.Converter<Byte, UpdateSourceState> CONVERTER =
        EncodedEnum.Converter.forClass(UpdateSourceState.class);

    /**
     * Constructor.
     */
    public UpdateSourceStateSerialiser() {
        super(UpdateSourceState.class);
    }

    @Override
    public void write(OutputStream out, UpdateSourceState req) throws IOException {
        // One byte per state, so the four declared states appear on the stream as 0 to 3.
        EncodedDataCodec.writeByte(out, req.getValue());

    }

    @Override
    protected UpdateSourceState readUnchecked(InputStream in) throws IOException {
        // Reads exactly one byte, mirroring write.
        return CONVERTER.get(EncodedDataCodec.readByte(in));
    }
}
