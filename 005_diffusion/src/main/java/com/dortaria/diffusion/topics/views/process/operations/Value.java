package com.dortaria.diffusion.topics.views.process.operations;

import com.dortaria.diffusion.cbor.index.CborScalar;
import com.dortaria.diffusion.cbor.index.CborType;

import java.math.BigDecimal;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A constant scalar value of a topic view process: a string, a whole number, a decimal, a boolean
 * or null.
 */
@Immutable
public final class Value implements CborScalar {

    /**
     * The null value.
     */
    public static final Value NULL_VALUE = new Value(CborType.NULL, "null");

    private final CborType theType;
    private final String theText;

    private Value(CborType type, String text) {
        theType = type;
        theText = text;
    }

    public Value(long value) {
        this(CborType.LONG, Long.toString(value));
    }

    public Value(BigDecimal value) {
        this(CborType.DOUBLE, value.toString());
    }

    public Value(String value) {
        this(CborType.STRING, value);
    }

    public Value(boolean value) {
        this(CborType.BOOLEAN, Boolean.toString(value));
    }

    /**
     * @param scalar a scalar read from a CBOR value
     * @return the value of the scalar
     */
    public static Value fromCborScalar(CborScalar scalar) {
        final CborType type = scalar.type();
        return type == CborType.NULL ? NULL_VALUE : new Value(type, scalar.toString());
    }

    @Override
    public CborType type() {
        return theType;
    }

    @Override
    public boolean isNumber() {
        return theType == CborType.LONG || theType == CborType.DOUBLE;
    }

    /**
     * @return the value as JSON text
     */
    public String toJSON() {
        return theType == CborType.STRING ? JSONPatchUtils.quote(theText) : theText;
    }

    @Override
    public int hashCode() {
        return Objects.hash(theType, theText);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Value)) {
            return false;
        }
        final Value other = (Value) obj;
        return theType == other.theType && theText.equals(other.theText);
    }

    /**
     * @return the text of the value, without quotes for a string
     */
    @Override
    public String toString() {
        return theText;
    }
}
