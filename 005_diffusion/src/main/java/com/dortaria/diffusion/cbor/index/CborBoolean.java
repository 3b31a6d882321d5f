/*
 * Two shared immutable instances, TRUE and FALSE, represent CBOR boolean scalars; the private
 * constructor means callers use these constants rather than creating new ones.
 */
package com.dortaria.diffusion.cbor.index;

import java.math.BigDecimal;

import net.jcip.annotations.Immutable;

/**
 * CborBoolean.
 */
@Immutable
final class CborBoolean implements CborScalar {
    /**
     * TRUE
     */
    public static final CborBoolean TRUE = new CborBoolean(true);
    /**
     * FALSE
     */
    public static final CborBoolean FALSE = new CborBoolean(false);

    private final boolean value;

    /**
     * Constructor.
     */
    private CborBoolean(boolean value) {
        this.value = value;
    }

    @Override
    public CborType type() {
        return CborType.BOOLEAN;
    }

    @Override
    public boolean asBoolean() {
        // Returns the stored flag directly instead of parsing toString() as the interface default
        // would.
        return value;
    }

    @Override
    public BigDecimal asDecimal() {
        // Fails with a clear message rather than trying to parse the text true or false as a
        // number.
        throw new NumberFormatException("Boolean scalar cannot be represented as a decimal");
    }

    @Override
    public String toString() {
        return Boolean.toString(value);
    }
}
