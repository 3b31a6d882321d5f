package com.dortaria.diffusion.topics.views.process.conditions;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.cbor.index.InvalidCborException;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.topics.views.process.InvalidProcessException;

import java.util.Objects;
import java.util.regex.PatternSyntaxException;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Regular expression based condition. The expression can contain a JSON pointer to a string field on the left
 * and another JSON pointer pointing to string field on the right that contains a valid regular
 * expression.
 * <P>Within this Condition, the JSON pointer is used to query the Cursor.
 * <P>If either pointer does not match a valid field, there can be no operator/value
 * match and in this case the condition will evaluate to false
 */
@Immutable
final class FieldMatchesCondition extends AbstractCondition {
    private static final Logger LOG = I18nLogger.getLogger(FieldMatchesCondition.class);

    private final JSONPointer theLeftPointer;
    private final JSONPointer theRightPointer;

    /**
     * Creates a new instance of {@link FieldMatchesCondition}
     * @param leftPointer a JSONpointer to a field on the left of the expression
     * @param rightPointer a JSONpointer to a field on the right of the expression
     * @throws InvalidProcessException if the process is invalid in any way
     */
    FieldMatchesCondition(JSONPointer leftPointer, JSONPointer rightPointer) throws InvalidProcessException {
        // The operator is always MATCHES; the pattern is not checked here, so an invalid pattern
        // is only found at evaluation.
        super(Operator.MATCHES);
        theLeftPointer = leftPointer;
        theRightPointer = rightPointer;
    }

    @Override
    public boolean isTrue(CborIndex.Cursor cursor) {
        try {
            // The regular expression is taken from the data on every evaluation and compiled each
            // time, so it can differ for each topic value.
            final String leftValue = cursor.readScalar(theLeftPointer).toString();
            final String rightValue = cursor.readScalar(theRightPointer).toString();
            // String.matches requires the whole left value to match, e.g. "abc" matches "a.c" but
            // not "b".
            return leftValue.matches(rightValue);
        } catch (PatternSyntaxException ex) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(
                    "{} condition failed to apply - field {} does not contain a valid regular expression : {}",
                    this,
                    theRightPointer,
                    ex.getMessage());
            }
        } catch (InvalidCborException ex) {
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

        if (!(obj instanceof FieldMatchesCondition)) {
            return false;
        }

        final FieldMatchesCondition other = (FieldMatchesCondition)obj;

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
