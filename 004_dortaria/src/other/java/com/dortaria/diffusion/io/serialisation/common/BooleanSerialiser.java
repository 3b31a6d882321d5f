/*
 * Encodes a Boolean as a single byte, 1 for true and 0 for false, and on reading accepts only
 * those two bytes.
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
 * {@link Serialiser} for {@link Boolean}s.
 *
 */
@Immutable
@CommandSerialiser(spec = "boolean", valueType = Boolean.class)
public final class BooleanSerialiser extends AbstractSerialiser<Boolean> {

    private static final byte TRUE = 1;
    private static final byte FALSE = 0;

    /**
     * Constructor.
     */
    public BooleanSerialiser() {
        super(Boolean.class);
    }

    @Override
    public Boolean readUnchecked(InputStream input) throws IOException {
        byte val = EncodedDataCodec.readByte(input);
        switch (val) {
            case FALSE:
                return Boolean.FALSE;

            case TRUE:
                return Boolean.TRUE;

            default:
                // A byte such as 2 ends here; read in the base class passes this IOException
                // through unchanged, because it wraps only RuntimeExceptions.
                throw new IOException("Expected Boolean serialisation but got " + val);
        }
    }

    @Override
    public void write(OutputStream out, Boolean bool) throws IOException {
        // A null Boolean fails when unboxed for the test, throwing NullPointerException before any
        // byte is written.
        EncodedDataCodec.writeByte(out, bool ? TRUE : FALSE);
    }
}
