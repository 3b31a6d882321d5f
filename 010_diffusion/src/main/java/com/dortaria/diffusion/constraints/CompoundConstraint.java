package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.client.features.UpdateConstraint;

import java.util.Objects;

/**
 * A constraint composed of two others.
 */
public abstract class CompoundConstraint extends Constraint {

    private final UpdateConstraint theLeft;
    private final UpdateConstraint theRight;

    /**
     * Constructor.
     *
     * @param id the id of the kind of constraint
     * @param left the left-hand side
     * @param right the right-hand side
     */
    CompoundConstraint(byte id, UpdateConstraint left, UpdateConstraint right) {
        super(id);
        theLeft = left;
        theRight = right;
    }

    /**
     * @return the left-hand side
     */
    public final UpdateConstraint getLeft() {
        return theLeft;
    }

    /**
     * @return the right-hand side
     */
    public final UpdateConstraint getRight() {
        return theRight;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final CompoundConstraint other = (CompoundConstraint) o;
        return theLeft.equals(other.theLeft) && theRight.equals(other.theRight);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(getClass(), theLeft, theRight);
    }
}
