package com.dortaria.diffusion.constraints;

import net.jcip.annotations.Immutable;

/**
 * The single instance of a constraint satisfied by a topic that exists and has no value.
 */
@Immutable
public final class NoValueConstraint extends SimpleConstraint {

    private static final NoValueConstraint INSTANCE = new NoValueConstraint();

    private NoValueConstraint() {
        super((byte) 3);
    }

    /**
     * @return the instance
     */
    public static NoValueConstraint get() {
        return INSTANCE;
    }

    @Override
    public String toString() {
        return "No value";
    }
}
