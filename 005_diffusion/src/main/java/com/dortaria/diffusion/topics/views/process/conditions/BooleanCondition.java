package com.dortaria.diffusion.topics.views.process.conditions;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.cbor.index.CborScalar;
import com.dortaria.diffusion.cbor.index.InvalidCborException;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.topics.views.process.InvalidProcessException;

import java.util.Objects;
import java.util.function.BiFunction;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Boolean based condition. The expression can contain a JSON pointer to a boolean field on the left
 * and a boolean value on the right.
 * <P>Within this Condition, the JSON pointer is used to query the Cursor.
 * The operators and values are applied to the read {@link CborScalar} value.
 * <P>If the pointer does not match a valid field, there can be no operator/value
 * match and in this case the condition will evaluate to false
 */
@Immutable
final class BooleanCondition extends AbstractCondition {
    private static final Logger LOG = I18nLogger.getLogger(BooleanCondition.class);

    /**
     * Compares the field read as a boolean with the expression value; only = and != are supported,
     * and other operators are rejected in the constructor.
     */
    private static final BiFunction<CborScalar, Boolean, Boolean> EQUALS_FUNCTION =
        (a, b) -> a.asBoolean() == b;

    private static final BiFunction<CborScalar, Boolean, Boolean> NOT_EQUALS_FUNCTION =
        (a, b) -> a.asBoolean() != b;

    private final JSONPointer thePointer;
    private final boolean theValue;
    private final BiFunction<CborScalar, Boolean, Boolean> theFunction;

    /**
     * Creates a new instance of {@link BooleanCondition}
     * @param pointer a JSONpointer to a boolean field on the left of the expression
     * @param operator the operator defined in the expression
     * @param value the value on the right of the expression
     * @throws InvalidProcessException if the process is invalid in any way
     */
    BooleanCondition(JSONPointer pointer, Operator operator, Boolean value) throws InvalidProcessException {
        super(operator);
        thePointer = pointer;
        // The value is unboxed, so a null value throws NullPointerException.
        theValue = value;

        // A null operator fails here with NullPointerException; anything other than = or != throws
        // InvalidProcessException, which the parser reports as an error at the value token.
        switch (operator) {
        case EQUALS:
            theFunction = EQUALS_FUNCTION;
            break;
        case NOT_EQUALS:
            theFunction = NOT_EQUALS_FUNCTION;
            break;
        default:
            throw new InvalidProcessException("Unsupported boolean operator " + operator.getSymbol());
        }
    }

    @Override
    public boolean isTrue(CborIndex.Cursor cursor) {
        try {
            // A missing or unreadable field makes the condition false for both = and !=, so "!=
            // true" does not hold for an absent field.
            return theFunction.apply(cursor.readScalar(thePointer), theValue);
        } catch (InvalidCborException ex) {
            LOG.debug("{} field not found", this);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getOperator(), thePointer, theValue);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof BooleanCondition)) {
            return false;
        }

        final BooleanCondition other = (BooleanCondition)obj;

        return getOperator() == other.getOperator()
            && thePointer.equals(other.thePointer)
            && theValue == other.theValue;
    }

    @Override
    public String toString() {
        return thePointer.toString() + " " + getOperator().getSymbol() + " " + theValue;
    }
}
