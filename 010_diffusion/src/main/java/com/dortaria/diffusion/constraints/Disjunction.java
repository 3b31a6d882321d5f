package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.client.features.UpdateConstraint;

import net.jcip.annotations.Immutable;

/**
 * The disjunction of two constraints.
 */
@Immutable
public final class Disjunction extends CompoundConstraint {

    /**
     * Constructor.
     *
     * @param left the left-hand side
     * @param right the right-hand side
     */
    Disjunction(UpdateConstraint left, UpdateConstraint right) {
        // The id 7 must match the disjunction case in
        // Protocol27UpdateConstraintSerialiser.getSerialiser.
        super((byte) 7, left, right);
    }

    @Override
    public String toString() {
        return getLeft() + " or " + getRight();
    }
}
