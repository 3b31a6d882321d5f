package com.dortaria.diffusion.topics.views.process.conditions;

import com.dortaria.diffusion.cbor.index.CborIndex;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * And based condition. Will evaluate to true if both its child conditions are true
 *
 */
@Immutable
final class AndCondition extends AbstractCondition {

    private final Condition theLeftCondition;
    private final Condition theRightCondition;

    /**
     * Create a new instance of {@link AndCondition}
     * @param leftCondition one of the conditions to apply to the incoming cursor
     * @param rightCondition the other condition to apply to the incoming cursor
     */
    AndCondition(Condition leftCondition, Condition rightCondition) {
        super(Operator.AND);
        theLeftCondition = leftCondition;
        theRightCondition = rightCondition;
    }

    @Override
    public boolean isTrue(CborIndex.Cursor cursor) {
        // Short-circuits: the right condition is not evaluated when the left is false, so it is
        // never read for values the left already rejects.
        return theLeftCondition.isTrue(cursor) && theRightCondition.isTrue(cursor);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getOperator(), theLeftCondition, theRightCondition);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof AndCondition)) {
            return false;
        }

        final AndCondition other = (AndCondition)obj;

        // The operator is not compared because it is always AND; hashCode still includes it, which
        // stays consistent with this.
        return theLeftCondition.equals(other.theLeftCondition)
            && theRightCondition.equals(other.theRightCondition);
    }

    @Override
    public String toString() {
        // Parenthesised so nested conditions keep their grouping, e.g. (L & R) for child strings L
        // and R.
        return "(" + theLeftCondition.toString() + " "
            + Operator.AND.getSymbol() + " "
            + theRightCondition.toString() + ")";
    }

}
