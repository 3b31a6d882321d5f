package com.dortaria.diffusion.constraints;

import net.jcip.annotations.Immutable;

/**
 * The single instance of a constraint that is always satisfied.
 */
@Immutable
public final class Unconstrained extends SimpleConstraint {

    private static final Unconstrained INSTANCE = new Unconstrained();

    private Unconstrained() {
        super((byte) 0);
    }

    /**
     * @return the instance
     */
    public static Unconstrained get() {
        return INSTANCE;
    }

    @Override
    public String toString() {
        return "Unconstrained";
    }
}
