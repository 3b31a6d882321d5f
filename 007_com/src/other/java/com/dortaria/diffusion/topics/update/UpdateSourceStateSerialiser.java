/*
 * Writes each update source state as a single byte and reads that byte back to the state, using
 * one fixed two-way table for both directions.
 */
package com.dortaria.diffusion.topics.update;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser for {@link UpdateSourceState}s.
 *
 */
@CommandSerialiser(spec = "update-source-state",
    valueType = UpdateSourceState.class)
public class UpdateSourceStateSerialiser
    extends AbstractSerialiser<UpdateSourceState> {

    /**
     * The byte codes are part of the wire format and must not be renumbered. For example, ACTIVE
     * is written as byte 1 and byte 1 reads back as ACTIVE, whatever the order in which the enum
     * declares its constants.
     */
    private static final EnumConverter<UpdateSourceState> CONVERTER =
        new EnumConverter.Builder<>(UpdateSourceState.class)
            .bimap((byte) 0, UpdateSourceState.INIT)
            .bimap((byte) 1, UpdateSourceState.ACTIVE)
            .bimap((byte) 2, UpdateSourceState.CLOSED)
            .bimap((byte) 3, UpdateSourceState.STANDBY)
            .build();

    @Override
    public void write(OutputStream out, UpdateSourceState req)
        throws IOException {

        EncodedDataCodec.writeByte(out, CONVERTER.toByte(req));
    }

    @Override
    protected UpdateSourceState readUnchecked(InputStream in)
        throws IOException {

        return CONVERTER.fromByte(EncodedDataCodec.readByte(in));
    }

}
