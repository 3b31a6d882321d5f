/*
 * Represents the AND of two update constraints and passes type id 1 to its compound base class.
 * andBlockedFor answers true only for a topic constraint, and only when hasNoValueConstraint finds
 * a no-value constraint among the operands.
 */
package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.client.features.UpdateConstraint;

import net.jcip.annotations.Immutable;

/**
 * The conjunction of two constraints.
 */
@Immutable
public final class Conjunction extends CompoundConstraint {

    /**
     * Constructor.
     *
     * @param left the left-hand side
     * @param right the right-hand side
     */
    public Conjunction(UpdateConstraint left, UpdateConstraint right) {
        super((byte) 1, left, right);
    }

    @Override
    boolean andBlockedFor(Constraint other) {
        return (other instanceof TopicConstraint) && hasNoValueConstraint();
    }

    /**
     * Checks left then right, and recurses only into operands that are themselves conjunctions.
     * For example, Conjunction(Conjunction(x, noValue), y) returns true through the left branch.
     */
    private boolean hasNoValueConstraint() {
        UpdateConstraint left = getLeft();
        UpdateConstraint right = getRight();
        if (left instanceof NoValueConstraint
                || right instanceof NoValueConstraint) {
            return true;
        } else {
            if (left instanceof Conjunction
                    && right instanceof Conjunction) {
                return ((Conjunction) left).hasNoValueConstraint()
                        || ((Conjunction) right).hasNoValueConstraint();
            } else if (left instanceof Conjunction) {
                return ((Conjunction) left).hasNoValueConstraint();
            } else {
                return right instanceof Conjunction
                        && ((Conjunction) right).hasNoValueConstraint();
            }
        }
    }

    @Override
    public String toString() {
        // Nested operands print without brackets, so a chain reads as a and b and c.
        return getLeft() + " and " + getRight();
    }
}
