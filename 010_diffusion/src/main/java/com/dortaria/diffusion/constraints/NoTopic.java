package com.dortaria.diffusion.constraints;

import net.jcip.annotations.Immutable;

/**
 * The single instance of a constraint satisfied when the topic does not exist.
 */
@Immutable
public final class NoTopic extends SimpleConstraint {

    private static final NoTopic INSTANCE = new NoTopic();

    private NoTopic() {
        super((byte) 5);
    }

    /**
     * @return the instance
     */
    public static NoTopic get() {
        return INSTANCE;
    }

    @Override
    public String toString() {
        return "No topic";
    }
}
