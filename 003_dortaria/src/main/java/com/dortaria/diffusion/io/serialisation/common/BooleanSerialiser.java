/*
 * Encodes a Boolean as a single byte through EncodedDataCodec, 1 for true and 0 for false, and
 * decodes that byte back, rejecting any other value.
 */
package com.dortaria.diffusion.io.serialisation.common;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serializes boolean values.
 *
 */
@Immutable
public final class BooleanSerialiser extends AbstractSerialiser<Boolean> {
    private static final byte TRUE = 0x1;
    private static final byte FALSE = 0x0;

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

            // Any other byte, such as 2, fails with an IOException naming the value rather than
            // being read as true.
            default:
                throw new IOException("Expected Boolean serialisation but got " + val);
        }
    }

    @Override
    public void write(OutputStream out, Boolean bool) throws IOException {
        // A null Boolean throws NullPointerException here when it is unboxed.
        EncodedDataCodec.writeByte(out, bool.booleanValue() ? TRUE : FALSE);
    }
}
