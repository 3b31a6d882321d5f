package com.dortaria.diffusion.topics.views.process.conditions;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.cbor.index.CborScalar;
import com.dortaria.diffusion.cbor.index.CborType;
import com.dortaria.diffusion.cbor.index.InvalidCborException;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.topics.views.process.InvalidProcessException;

import java.util.Objects;
import java.util.function.Function;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Null based condition. Will test the field matching the pointer is null or not
 * <P>Within this Condition, the JSON pointer is used to query the Cursor.
 * <P>If the pointer does not match a valid field, there can be no operator/value
 * match and in this case the condition will evaluate to false
 *
 */
@Immutable
final class NullCondition extends AbstractCondition {
    private static final Logger LOG = I18nLogger.getLogger(NullCondition.class);

    /**
     * Tests the CBOR type of the field, so only an explicit null is equal to null.
     */
    private static final Function<CborScalar, Boolean> EQUALS_FUNCTION =
        a -> a.type() == CborType.NULL;

    private static final Function<CborScalar, Boolean> NOT_EQUALS_FUNCTION =
        a -> a.type() != CborType.NULL;

    private final JSONPointer thePointer;
    private final Function<CborScalar, Boolean> theFunction;

    /**
     * @param pointer a pointer to the field to check
     * @param operator the operator used to check the null ness of the referenced field
     * @throws InvalidProcessException if the process is invalid in any way
     */
    NullCondition(JSONPointer pointer, Operator operator) throws InvalidProcessException {
        super(operator);
        thePointer = pointer;

        // Only = and != are supported; anything else is rejected, and the parser reports it at the
        // null token.
        switch (operator) {
        case EQUALS:
            theFunction = EQUALS_FUNCTION;
            break;
        case NOT_EQUALS:
            theFunction = NOT_EQUALS_FUNCTION;
            break;
        default:
            throw new InvalidProcessException("Unsupported null operator " + operator.getSymbol());
        }
    }

    @Override
    public boolean isTrue(CborIndex.Cursor cursor) {
        try {
            // An absent or unreadable field throws here, so both "= null" and "!= null" are false
            // for it; absence is not treated as null.
            final CborScalar fieldValue = cursor.readScalar(thePointer);
            return theFunction.apply(fieldValue);
        } catch (InvalidCborException ex) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("{} condition failed to apply : {}", this, ex.getMessage());
            }
        }

        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getOperator(), thePointer);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof NullCondition)) {
            return false;
        }

        final NullCondition other = (NullCondition)obj;

        return getOperator() == other.getOperator() && thePointer.equals(other.thePointer);
    }

    @Override
    public String toString() {
        // The value part is always the literal null, since no value is stored.
        return thePointer.toString() + " " + getOperator().getSymbol() + " null";
    }
}
