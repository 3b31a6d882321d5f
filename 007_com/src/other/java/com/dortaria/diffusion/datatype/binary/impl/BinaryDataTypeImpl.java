/*
 * Defines the "binary" data type by passing the shared base class the Binary and BinaryImpl
 * classes, a constructor reference for building values from bytes, and casts between the two
 * types. Neither validate overload checks anything, so any Binary value or byte sequence counts as
 * valid.
 */
package com.dortaria.diffusion.datatype.binary.impl;

import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.binary.Binary;
import com.dortaria.diffusion.datatype.binary.BinaryDataType;
import com.dortaria.diffusion.datatype.internal.AbstractDataType;

import java.util.Collections;

import net.jcip.annotations.Immutable;

/**
 *
 * Datatype that contains no structure in the byte format.
 *
 */
@Immutable
public final class BinaryDataTypeImpl
    extends AbstractDataType<Binary, BinaryImpl> implements BinaryDataType {

    /**
     * Constructor.
     */
    public BinaryDataTypeImpl() {
        super(
            "binary",
            Binary.class,
            BinaryImpl.class,
            BinaryImpl::new,
            value -> BinaryImpl.class.cast(value),
            value -> Binary.class.cast(value),
            Collections.emptyMap(),
            true
        );
    }

    /**
     * Both overloads return at once, so validation can never reject input for this type.
     */
    @Override
    public void validate(Binary value) {
        // accepts anything
    }

    @Override
    public void validate(Bytes bytes) {
        // accepts anything
    }
}
