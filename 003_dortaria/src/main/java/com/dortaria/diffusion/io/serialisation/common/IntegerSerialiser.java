/*
 * Reads and writes Integer values through EncodedDataCodec's 32-bit routines. The
 * CommandSerialiser annotation labels it with spec integer and value type Integer.
 */
package com.dortaria.diffusion.io.serialisation.common;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serializes 32-bit integers.
 *
 */
@Immutable
@CommandSerialiser(spec = "integer", valueType = Integer.class)
public final class IntegerSerialiser extends AbstractSerialiser<Integer> {

    public IntegerSerialiser() {
        super(Integer.class);
    }

    @Override
    public Integer readUnchecked(InputStream input) throws IOException {
        return EncodedDataCodec.readInt32(input);
    }

    @Override
    public void write(OutputStream out, Integer value) throws IOException {
        // The value is unboxed for writeInt32, so a null Integer throws NullPointerException
        // before anything is written.
        EncodedDataCodec.writeInt32(out, value);
    }
}
