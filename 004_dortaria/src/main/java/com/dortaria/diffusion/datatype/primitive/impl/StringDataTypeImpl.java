/*
 * Binds the "string" type name and the String class to the CBOR codec: a value is written through
 * CborCodec.encodeString, and a byte range is read back to a String through
 * CborCodec.decodeString.
 */
package com.dortaria.diffusion.datatype.primitive.impl;

import com.dortaria.diffusion.datatype.InvalidDataException;

import java.io.IOException;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The string data type: a CBOR text string, or CBOR null.
 */
@Immutable
public final class StringDataTypeImpl extends AbstractPrimitiveDataType<String> {

    public StringDataTypeImpl() {
        super("string", String.class);
    }

    @Override
    void writeNonNull(String value, OutputStream out) throws IOException {
        CborCodec.encodeString(out, value);
    }

    @Override
    public String readValue(byte[] bytes, int offset, int length) throws InvalidDataException {
        // Only the slice that starts at offset and runs for length bytes is decoded, not the whole
        // array.
        return CborCodec.decodeString(bytes, offset, length);
    }
}
