package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.datatype.DataType;

/**
 * The type of the value that a constraint compares against, which selects
 * the comparison made.
 */
public enum ConstraintValueType {
    /** Compared as encoded bytes. */
    BINARY,
    /** A 64-bit integer, compared as a number. */
    INT64,
    /** A double, compared as a number. */
    DOUBLE,
    /** A string. */
    STRING,
    /** A boolean. */
    BOOLEAN,
    /** Null. */
    NULL;

    /**
     * @param dataType the data type of a value
     * @return the value type for the data type; BINARY for data types
     *         compared as encoded bytes
     */
    public static ConstraintValueType fromDataType(DataType<?> dataType) {
        switch (dataType.getTypeName()) {
        case "int64":
            return INT64;
        case "double":
            return DOUBLE;
        case "string":
            return STRING;
        default:
            return BINARY;
        }
    }
}
