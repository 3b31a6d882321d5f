/*
 * Binds the "int64" type name and the Long class to the CBOR codec: a Long is written through
 * CborCodec.encodeInteger, and a byte range is read back to a Long through
 * CborCodec.decodeInteger.
 */
package com.dortaria.diffusion.datatype.primitive.impl;

import com.dortaria.diffusion.datatype.InvalidDataException;

import java.io.IOException;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The int64 data type: a CBOR integer, or CBOR null.
 */
@Immutable
public final class Int64DataTypeImpl extends AbstractPrimitiveDataType<Long> {

    public Int64DataTypeImpl() {
        super("int64", Long.class);
    }

    @Override
    void writeNonNull(Long value, OutputStream out) throws IOException {
        CborCodec.encodeInteger(out, value);
    }

    @Override
    public Long readValue(byte[] bytes, int offset, int length) throws InvalidDataException {
        // Only the slice that starts at offset and runs for length bytes is decoded.
        return CborCodec.decodeInteger(bytes, offset, length);
    }
}
