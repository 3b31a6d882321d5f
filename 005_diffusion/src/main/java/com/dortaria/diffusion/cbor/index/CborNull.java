/*
 * A single shared instance represents the CBOR null scalar, reporting type NULL and printing as
 * null; conversions not overridden here go through the interface defaults, which parse the text
 * null.
 */
package com.dortaria.diffusion.cbor.index;

import java.math.BigDecimal;

import net.jcip.annotations.Immutable;

/**
 * CborNull.
 */
@Immutable
final class CborNull implements CborScalar {
    /**
     * NULL
     */
    public static final CborNull INSTANCE = new CborNull();

    //
    // Private constructor
    //
    private CborNull() {
    }

    @Override
    public CborType type() {
        return CborType.NULL;
    }

    @Override
    public BigDecimal asDecimal() {
        // Fails with a clear message rather than parsing the text null.
        throw new NumberFormatException("Null scalar cannot be represented as a decimal");
    }

    @Override
    public String toString() {
        return "null";
    }
}
