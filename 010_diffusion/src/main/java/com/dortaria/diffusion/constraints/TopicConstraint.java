package com.dortaria.diffusion.constraints;

/**
 * A constraint on the value of a topic.
 */
public abstract class TopicConstraint extends SimpleConstraint {

    /**
     * Constructor.
     *
     * @param id the id of the kind of constraint
     */
    TopicConstraint(byte id) {
        super(id);
    }
}
