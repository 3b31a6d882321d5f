package com.dortaria.diffusion.command.commands.ping;

import net.jcip.annotations.Immutable;

/**
 * Base class for a value that holds no data: all instances of a subclass are
 * equal.
 */
@Immutable
public abstract class AbstractSingletonValue {

    @Override
    public final int hashCode() {
        return getClass().hashCode();
    }

    @Override
    public final boolean equals(Object o) {
        return o != null && getClass() == o.getClass();
    }

    @Override
    public final String toString() {
        return getClass().getSimpleName();
    }
}
