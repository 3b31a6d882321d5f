/*
 * Checks a partial JSON constraint against a JSON value by walking its CBOR encoding with a cursor
 * taken from the shared index cache. The value must lack every "without" pointer and meet every
 * "with" condition. Between conditions, the cursor is reset to a mark so each lookup starts from
 * the same position. IS compares exact encoded bytes, while the other operators read a scalar and
 * compare it as a number, string, boolean or null; read and parse failures yield false.
 */
package com.dortaria.diffusion.constraint;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.cbor.index.CborIndex.Cursor;
import com.dortaria.diffusion.cbor.index.CborIndexCache;
import com.dortaria.diffusion.cbor.index.CborScalar;
import com.dortaria.diffusion.cbor.index.CborType;
import com.dortaria.diffusion.cbor.index.InvalidCborException;
import com.dortaria.diffusion.client.features.UpdateConstraint.Operator;
import com.dortaria.diffusion.constraints.PartialJSONImpl;
import com.dortaria.diffusion.constraints.PartialJSONImpl.JSONCondition;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.json.impl.JSONImpl;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.io.bytes.ArrayIBytes;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

/**
 * JSON constraint evaluator instances are thread-safe.
 *
 *
 */
@ThreadSafe
final class JSONConstraintEvaluator {

    /**
     * The one-byte CBOR encoding of true; booleanCheck compares condition bytes with it to learn
     * the expected boolean.
     */
    private static final Bytes CBOR_TRUE = ArrayIBytes.toArrayIBytes(new byte[] {(byte) 0xf5});
    private final DataTypes theDataTypes;
    private final CborIndexCache theCborIndexCache;

    /**
     * Constructor.
     */
    JSONConstraintEvaluator(DataTypes dataTypes, CborIndexCache cborIndexCache) {
        theDataTypes = dataTypes;
        theCborIndexCache = cborIndexCache;
    }

    /**
     * @return true if the {@code currentValue} topic value satisfies the supplied {@code constraint}.
     */
    boolean isSatisfied(JSONImpl currentValue, PartialJSONImpl constraint) {
        try {
            final IBytes value = IBytes.toIBytes(currentValue);
            // The index comes from the cache keyed by the value's bytes; an IOException anywhere
            // in the check yields false.
            CborIndex.Cursor cursor = theCborIndexCache.get(value).createCursor(value);

            // The without pointers are checked first, and the && skips the with conditions once a
            // forbidden pointer is found.
            return isWithoutSatisfied(cursor, constraint.getWithoutValues()) &&
                    isWithSatisfied(cursor, constraint.getWithValues());
        }
        catch (IOException e) {
            return false;
        }
    }

    /**
     * @return true if {@code without} pointers do not exist in the cursor's value
     */
    private static boolean isWithoutSatisfied(Cursor cursor, Set<JSONPointer> without) {
        for (JSONPointer pointer : without) {
            if (cursor.find(pointer)) {
                return false;
            }
        }

        return true;
    }

    /**
     * @return true if the {@code with} operations are satisfied by the cursor's value
     */
    private boolean isWithSatisfied(Cursor cursor, Map<JSONPointer, JSONCondition> with) {
        // The mark is recorded before any lookup, so every pointer is searched from the same
        // start; an empty map is satisfied.
        final Cursor.Mark mark = cursor.recordMark();
        for (Map.Entry<JSONPointer, JSONCondition> entry : with.entrySet()) {
            if (!isOperationSatisfied(cursor, entry.getKey(), entry.getValue())) {
                return false;
            }

            // The reset happens only after a success, because a failure returns at once.
            cursor.resetToMark(mark);
        }

        return true;
    }

    /**
     * @return true if the {@code condition} is satisfied for the {@code pointer} for the cursor's value
     */
    private boolean isOperationSatisfied(Cursor cursor, JSONPointer pointer, JSONCondition condition) {
        final Operator operator = condition.getOperator();

        if (operator == Operator.IS) {
            // The pointer must exist and the encoded bytes must match byte for byte, so values
            // that are equal in number but encoded differently do not match.
            return cursor.find(pointer) && Arrays.equals(
                    cursor.readValueShared().toByteArrayInternal(), IBytes.toIBytes(condition.getBytes()).toByteArrayInternal());
        }

        try {
            // A failure to read a scalar at the pointer is caught below and yields false.
            final CborScalar scalar = cursor.readScalar(pointer);

            switch (condition.getValueType()) {
                case INT64:
                    // Numbers are compared as BigDecimal, so an INT64 condition of 5 matches a
                    // document number 5.0 under EQ.
                    return ConstraintEvaluator.decimalCompare(scalar.asDecimal(), operator,
                            new BigDecimal((Long) theDataTypes.int64().readValue(condition.getBytes())));
                case DOUBLE:
                    return ConstraintEvaluator.decimalCompare(scalar.asDecimal(), operator,
                            BigDecimal.valueOf((Double) theDataTypes.doubleFloat().readValue(condition.getBytes())));
                case STRING:
                    return stringCheck(scalar, operator, condition.getBytes());
                case BOOLEAN:
                    return booleanCheck(scalar, operator, condition.getBytes());
                case NULL:
                    return nullCheck(scalar.type(), operator);
                default:
                    return false;
            }
        }
        catch (InvalidCborException | NumberFormatException | InvalidDataException e) {
            return false;
        }
    }

    /**
     * Only EQ and NE are supported; any other operator gives false.
     */
    private  boolean stringCheck(CborScalar scalar, Operator operator, Bytes value) {
        if (operator == Operator.EQ) {
            return scalar.toString().equals(theDataTypes.string().readValue(value));
        }
        else if (operator == Operator.NE) {
            return !scalar.toString().equals(theDataTypes.string().readValue(value));
        }
        return false;
    }

    /**
     * Only the scalar's type is checked, and no value bytes are read.
     */
    private static boolean nullCheck(CborType scalarType, Operator operator) {
        if (operator == Operator.EQ) {
            return scalarType == CborType.NULL;
        }
        else if (operator == Operator.NE) {
            return scalarType != CborType.NULL;
        }
        return false;
    }

    private static boolean booleanCheck(CborScalar scalar, Operator operator, Bytes value) {
        // Only EQ is supported, and the scalar must be a boolean; for example, a false condition
        // is not CBOR_TRUE, so it matches a scalar whose asBoolean is false.
        return operator == Operator.EQ &&
                scalar.type() == CborType.BOOLEAN && value.equals(CBOR_TRUE) == scalar.asBoolean();
    }
}
