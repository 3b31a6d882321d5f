/*
 * Binds the "double" type name and the Double class to the CBOR codec: a value is written through
 * CborCodec.encodeDouble, and a byte range is read back to a Double through
 * CborCodec.decodeDouble.
 */
package com.dortaria.diffusion.datatype.primitive.impl;

import com.dortaria.diffusion.datatype.InvalidDataException;

import java.io.IOException;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The double data type: a CBOR floating point number, or CBOR null.
 */
@Immutable
public final class DoubleDataTypeImpl extends AbstractPrimitiveDataType<Double> {

    public DoubleDataTypeImpl() {
        super("double", Double.class);
    }

    @Override
    void writeNonNull(Double value, OutputStream out) throws IOException {
        CborCodec.encodeDouble(out, value);
    }

    @Override
    public Double readValue(byte[] bytes, int offset, int length) throws InvalidDataException {
        // Only the slice that starts at offset and runs for length bytes is decoded, not the whole
        // array.
        return CborCodec.decodeDouble(bytes, offset, length);
    }
}
