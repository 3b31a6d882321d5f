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
 * Field comparison based condition. The expression contains a JSON pointer
 * to a field on the left and a JSON pointer to a field on the right.
 * For numeric comparisons the values are handled as BigDecimal.
 * <P>Within this Condition, the JSON pointer is used to query the Cursor.
 * The operators are applied to the read {@link CborScalar} values.
 * <P>If either pointer does not match a valid field, there can be no operator/value
 * match and in this case the condition will evaluate to false
 */
@Immutable
final class FieldCondition extends AbstractCondition {
    private static final Logger LOG = I18nLogger.getLogger(FieldCondition.class);

    /**
     * If either side is a number, both are compared as decimals, so 1 and 1.0 are equal; otherwise
     * the scalars must be equal as scalars.
     */
    private static final BiFunction<CborScalar, CborScalar, Boolean> EQUALS_FUNCTION =
            (a, b) -> (a.isNumber() || b.isNumber())
                ? a.asDecimal().compareTo(b.asDecimal()) == 0
                : a.equals(b);

    /**
     * A NumberFormatException from asDecimal counts as the values being different, so != is true
     * when a side cannot be read as a decimal; every other operator lets it reach isTrue and
     * yields false.
     */
    private static final BiFunction<CborScalar, CborScalar, Boolean> NOT_EQUALS_FUNCTION =
        (a, b) -> {
            try {
                return (a.isNumber() || b.isNumber())
                    ? a.asDecimal().compareTo(b.asDecimal()) != 0
                    : !a.equals(b);
            } catch (NumberFormatException ex) {
                return true;
            }
        };

    /**
     * Ordering operators always compare as decimals, whatever the scalar types.
     */
    private static final BiFunction<CborScalar, CborScalar, Boolean> GREATER_THAN_FUNCTION =
            (a, b) -> a.asDecimal().compareTo(b.asDecimal()) > 0;

    private static final BiFunction<CborScalar, CborScalar, Boolean> LESS_THAN_FUNCTION =
            (a, b) -> a.asDecimal().compareTo(b.asDecimal()) < 0;

    /**
     * "> -1" means ">= 0", since BigDecimal.compareTo returns -1, 0 or 1; "< 1" below likewise
     * means "<= 0".
     */
    private static final BiFunction<CborScalar, CborScalar, Boolean> GREATER_THAN_OR_EQUALS_FUNCTION =
            (a, b) -> a.asDecimal().compareTo(b.asDecimal()) > -1;

    private static final BiFunction<CborScalar, CborScalar, Boolean> LESS_THAN_OR_EQUALS_FUNCTION =
            (a, b) -> a.asDecimal().compareTo(b.asDecimal()) < 1;

    private final JSONPointer theLeftPointer;
    private final JSONPointer theRightPointer;
    private final BiFunction<CborScalar, CborScalar, Boolean> theFunction;

    /**
     * Creates a new instance of {@link FieldCondition}
     * @param leftPointer a JSONpointer to a field on the left of the expression
     * @param operator the operator defined in the expression
     * @param rightPointer a JSONpointer to a field on the right of the expression
     * @throws InvalidProcessException if the process is invalid in any way
     */
    FieldCondition(JSONPointer leftPointer, Operator operator, JSONPointer rightPointer)
        throws InvalidProcessException {
        super(operator);
        theLeftPointer = leftPointer;
        theRightPointer = rightPointer;

        // Only the six comparison operators are accepted; the parser builds =~ between fields as
        // FieldMatchesCondition, and any other operator throws.
        switch (operator) {
        case EQUALS:
            theFunction = EQUALS_FUNCTION;
            break;
        case GREATER_THAN:
            theFunction = GREATER_THAN_FUNCTION;
            break;
        case LESS_THAN:
            theFunction = LESS_THAN_FUNCTION;
            break;
        case NOT_EQUALS:
            theFunction = NOT_EQUALS_FUNCTION;
            break;
        case GREATER_THAN_OR_EQUALS:
            theFunction = GREATER_THAN_OR_EQUALS_FUNCTION;
            break;
        case LESS_THAN_OR_EQUALS:
            theFunction = LESS_THAN_OR_EQUALS_FUNCTION;
            break;
        default:
            throw new InvalidProcessException("Unsupported field operator " + operator.getSymbol());
        }
    }

    @Override
    public boolean isTrue(CborIndex.Cursor cursor) {
        try {
            // Both fields are read before comparing, and a missing field on either side makes the
            // condition false.
            final CborScalar leftValue = cursor.readScalar(theLeftPointer);
            final CborScalar rightValue = cursor.readScalar(theRightPointer);
            return theFunction.apply(leftValue, rightValue);
        } catch (InvalidCborException | NumberFormatException ex) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("{} condition failed to apply : {}", this, ex.getMessage());
            }
        }

        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getOperator(), theLeftPointer, theRightPointer);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof FieldCondition)) {
            return false;
        }

        final FieldCondition other = (FieldCondition)obj;

        return getOperator() == other.getOperator()
            && theLeftPointer.equals(other.theLeftPointer)
            && theRightPointer.equals(other.theRightPointer);
    }

    @Override
    public String toString() {
        return theLeftPointer.toString()
            + " "
            + getOperator().getSymbol()
            + " "
            + theRightPointer.toString();
    }
}
