/*
 * Combines two conditions so the result is true when either holds, both evaluated against the same
 * cursor, and prints itself in brackets so nesting stays readable.
 */
package com.dortaria.diffusion.topics.views.process.conditions;

import com.dortaria.diffusion.cbor.index.CborIndex;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A {@link Condition} that evaluates whether either of the provided left and
 * right conditions is true.
 */
@Immutable
final class OrCondition extends AbstractCondition {

    private final Condition theLeftCondition;
    private final Condition theRightCondition;

    OrCondition(Condition leftCondition, Condition rightCondition) {
        super(Operator.OR);
        theLeftCondition = leftCondition;
        theRightCondition = rightCondition;
    }

    @Override
    public boolean isTrue(CborIndex.Cursor cursor) {
        // Short-circuits: the right condition is not evaluated when the left is true, so it must
        // not depend on the left having run.
        return theLeftCondition.isTrue(cursor) || theRightCondition.isTrue(cursor);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.getOperator(), this.theLeftCondition, this.theRightCondition);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof OrCondition)) {
            return false;
        }
        final OrCondition other = (OrCondition) obj;
        // The operator is always OR, so comparing the two children is enough; order matters, so a
        // or b is not equal to b or a.
        return this.theLeftCondition.equals(other.theLeftCondition) &&
                this.theRightCondition.equals(other.theRightCondition);
    }

    @Override
    public String toString() {
        return
                "(" +
                this.theLeftCondition.toString() +
                " " +
                Operator.OR.getSymbol() +
                " " +
                this.theRightCondition.toString() + ")";
    }
}
