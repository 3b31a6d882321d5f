/*
 * Binary value over a byte range held by AbstractBytes, with all delta work handed to one shared
 * BinaryDeltaType whose factory builds new BinaryImpl values from byte ranges. BinaryDataTypeImpl
 * returns this same delta type instance.
 */
package com.dortaria.diffusion.datatype.binary.impl;

import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.binary.Binary;
import com.dortaria.diffusion.datatype.impl.cbor.BinaryDeltaType;
import com.dortaria.diffusion.datatype.internal.AbstractBytes;
import com.dortaria.diffusion.datatype.internal.InternalBinaryDelta;

/**
 * Implementation of binary values.
 *
 */
public class BinaryImpl extends AbstractBytes implements Binary {

    /**
     * The BinaryDeltaType instance that binary data delta calculations are delegated to.
     */
    static final BinaryDeltaType<Binary, BinaryImpl> BINARY_DELTA_TYPE =
            new BinaryDeltaType<>(new InternalBinaryDelta.ValueFactory<Binary>() {

                @Override
                public BinaryImpl create(byte[] bytes, int offset, int length) {
                    return new BinaryImpl(bytes, offset, length);
                }

            });

    public BinaryImpl(byte[] bytes, int offset, int length) {
        super(bytes, offset, length);
    }

    @Override
    public Binary apply(BinaryDelta delta)
        throws InvalidDataException {
        // This value is the base that delta is applied to.
        return BINARY_DELTA_TYPE.apply(this, delta);
    }

    @Override
    public BinaryDelta diff(Binary original)
        throws InvalidDataException {
        // The delta type is given original first and this value second, the reverse of the order
        // this method takes.
        return BINARY_DELTA_TYPE.diff(original, this);
    }

}
