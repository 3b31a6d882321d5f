/*
 * Defines the raw bytes data type, whose values already share the implementation byte
 * representation, so reading and writing are casts or array wrapping rather than decoding.
 */
package com.dortaria.diffusion.datatype.internal;

import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.io.bytes.ArrayIBytes;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.Collections;

/**
 * Bytes data type.
 */
public final class BytesDataType extends AbstractDataType<IBytes, ArrayIBytes> {
    public static final BytesDataType INSTANCE = new BytesDataType();

    /**
     * Constructor.
     */
    private BytesDataType() {
        // Extra converters are empty because the base constructor adds the Bytes and IBytes
        // converters itself and rejects duplicates; true enables the binary delta types.
        super(
            "bytes",
            IBytes.class,
            ArrayIBytes.class,
            ArrayIBytes::toArrayIBytes,
            ArrayIBytes.class::cast,
            IBytes.class::cast,
            Collections.emptyMap(),
            true);
    }

    @Override
    public void validate(final IBytes value) {
    }

    /**
     * Any byte sequence is valid, so this skips the base class's readValue round trip.
     */
    @Override
    public void validate(final Bytes value) {
    }
}
