package com.dortaria.diffusion.constraints;

/**
 * A constraint that is not composed of other constraints.
 */
public abstract class SimpleConstraint extends Constraint {

    /**
     * Constructor.
     *
     * @param id the id of the kind of constraint
     */
    SimpleConstraint(byte id) {
        super(id);
    }
}
