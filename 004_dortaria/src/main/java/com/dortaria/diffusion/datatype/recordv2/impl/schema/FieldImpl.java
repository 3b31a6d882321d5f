package com.dortaria.diffusion.datatype.recordv2.impl.schema;

import com.dortaria.diffusion.datatype.recordv2.schema.Schema;
import com.dortaria.diffusion.datatype.recordv2.schema.SchemaViolationException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

import net.jcip.annotations.Immutable;

/**
 * A field of a record of a {@link SchemaImpl}.
 */
@Immutable
public final class FieldImpl implements Schema.Field {

    private final String theName;
    private final Type theType;
    private final int theScale;
    private final int theMin;
    private final int theMax;
    private final int theIndex;

    /**
     * Constructor.
     *
     * @param name the name
     * @param type the type
     * @param scale the number of decimal places of a decimal field
     * @param min the least occurrences
     * @param max the most occurrences, -1 for no limit
     * @param index the index of the first occurrence in the record
     */
    FieldImpl(String name, Type type, int scale, int min, int max, int index) {
        theName = name;
        theType = type;
        theScale = scale;
        theMin = min;
        theMax = max;
        theIndex = index;
    }

    @Override
    public String getName() {
        return theName;
    }

    @Override
    public int getMin() {
        return theMin;
    }

    @Override
    public int getMax() {
        return theMax;
    }

    @Override
    public boolean isVariable() {
        return theMin != theMax;
    }

    @Override
    public Type getType() {
        return theType;
    }

    @Override
    public int getScale() {
        return theScale;
    }

    /**
     * @return the index of the first occurrence of the field in its record
     */
    public int getIndex() {
        return theIndex;
    }

    /**
     * @param occurrence the index of an occurrence of the field
     * @return the index of the occurrence in its record
     * @throws IndexOutOfBoundsException if the field cannot have the occurrence
     */
    public int getAbsoluteIndex(int occurrence) {
        if (occurrence < 0 || theMax != -1 && occurrence >= theMax) {
            throw new IndexOutOfBoundsException(
                "Index '" + occurrence + "' is out of bounds for field '" + theName + "'");
        }
        return theIndex + occurrence;
    }

    /**
     * @return the value of a new occurrence of the field
     */
    String initialValue() {
        switch (theType) {
        case INTEGER:
            return "0";
        case DECIMAL:
            return BigDecimal.ZERO.setScale(theScale).toPlainString();
        default:
            return "";
        }
    }

    /**
     * Check a value against the type of the field, and give it in its normal form: an integer
     * without leading zeros, a decimal with the scale of the field.
     *
     * @param value the value
     * @return the value in normal form
     * @throws SchemaViolationException if the value is not of the type of the field
     */
    public String normalize(String value) throws SchemaViolationException {
        try {
            switch (theType) {
            case INTEGER:
                return new BigInteger(value.trim()).toString();
            case DECIMAL:
                return new BigDecimal(value.trim()).setScale(theScale, RoundingMode.HALF_UP).toPlainString();
            default:
                return value;
            }
        }
        catch (NumberFormatException ex) {
            throw new SchemaViolationException(
                "Value '" + value + "' of field '" + theName + "' is not " + theType.name().toLowerCase(), ex);
        }
    }

    @Override
    public String toString() {
        return theName + ":" + theType + "[" + theMin + "," + theMax + "]";
    }
}
