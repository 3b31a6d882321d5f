package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.client.features.UpdateConstraint;

import java.util.Objects;

/**
 * The base of the {@link UpdateConstraint} implementations. Each kind of
 * constraint has an id that identifies it on the wire.
 */
public abstract class Constraint implements UpdateConstraint {

    private final byte theId;

    /**
     * Constructor.
     *
     * @param id the id of the kind of constraint
     */
    Constraint(byte id) {
        theId = id;
    }

    /**
     * @return the id of the kind of constraint
     */
    public final byte getId() {
        return theId;
    }

    /**
     * @param other another constraint
     * @return true if this constraint may not be combined with the other in
     *         a conjunction
     */
    boolean andBlockedFor(Constraint other) {
        return false;
    }

    /**
     * @throws IllegalArgumentException if either constraint may not be
     *         combined with the other
     */
    @Override
    public UpdateConstraint and(UpdateConstraint other) {
        final Constraint that = (Constraint) Objects.requireNonNull(other, "other is null");
        if (andBlockedFor(that) || that.andBlockedFor(this)) {
            throw new IllegalArgumentException(this + " cannot be combined with " + other);
        }
        return new Conjunction(this, other);
    }

    @Override
    public UpdateConstraint or(UpdateConstraint other) {
        return new Disjunction(this, Objects.requireNonNull(other, "other is null"));
    }
}
