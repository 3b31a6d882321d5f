package com.dortaria.diffusion.topics.views.process.conditions;

import com.dortaria.diffusion.cbor.index.CborIndex;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Not operator. Will simply reverse the evaluation of the child conditions
 *
 */
@Immutable
final class NotCondition extends AbstractCondition {
    private final Condition theCondition;

    /**
     * @param condition the condition to which to apply the logical not operator
     */
    NotCondition(Condition condition) {
        super(Operator.NOT);
        theCondition = condition;
    }

    @Override
    public boolean isTrue(CborIndex.Cursor cursor) {
        // A leaf that is false because its field is missing becomes true here, so not(/a = true)
        // matches values without /a.
        return !theCondition.isTrue(cursor);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getOperator(), theCondition);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof NotCondition)) {
            return false;
        }

        final NotCondition other = (NotCondition)obj;

        // The operator is not compared because it is always NOT.
        return theCondition.equals(other.theCondition);
    }

    @Override
    public String toString() {
        return "not(" +
            theCondition.toString()
            + ")";
    }
}
