/*
 * Represents a binary value as a slice of a byte array, with the offset and length held by
 * AbstractBytes. apply and diff both hand their work to one static BinaryDeltaType, which is built
 * from this class's constructor and casts.
 */
package com.dortaria.diffusion.datatype.binary.impl;

import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.binary.Binary;
import com.dortaria.diffusion.datatype.internal.AbstractBytes;
import com.dortaria.diffusion.datatype.internal.BinaryDeltaType;

import net.jcip.annotations.Immutable;

/**
 *
 * Default implementation of {@link Binary}.
 *
 */
@Immutable
public class BinaryImpl extends AbstractBytes implements Binary {
    /**
     * Shared by every instance; the two casts let the delta type move between Binary and
     * BinaryImpl.
     */
    private static final BinaryDeltaType<Binary, BinaryImpl> BINARY_DELTA_TYPE =
        new BinaryDeltaType<>(
            BinaryImpl::new,
            value -> BinaryImpl.class.cast(value),
            value -> Binary.class.cast(value)
        );

    /**
     * Constructor.
     *
     * @param bytes a binary message.
     * @param offset start of message.
     * @param length length of message.
     */
    public BinaryImpl(byte[] bytes, int offset, int length) {
        super(bytes, offset, length);
    }

    @Override
    public Binary apply(BinaryDelta delta) throws InvalidDataException {
        return BINARY_DELTA_TYPE.apply(this, delta);
    }

    @Override
    public BinaryDelta diff(Binary original) throws InvalidDataException {
        // The original is passed first and this value second, the reverse of how apply passes this
        // value and then the delta.
        return BINARY_DELTA_TYPE.diff(original, this);
    }
}
