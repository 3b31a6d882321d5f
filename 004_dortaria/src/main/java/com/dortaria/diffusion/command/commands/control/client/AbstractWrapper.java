package com.dortaria.diffusion.command.commands.control.client;

import net.jcip.annotations.Immutable;

/**
 * Base class for a command value that wraps a single value. Values of the
 * same class are equal if their wrapped values are equal.
 *
 * @param <T> the type of the wrapped value
 */
@Immutable
abstract class AbstractWrapper<T> {

    private final T wrapped;

    /**
     * Constructor.
     *
     * @param wrapped the wrapped value
     */
    protected AbstractWrapper(T wrapped) {
        this.wrapped = wrapped;
    }

    /**
     * @return the wrapped value
     */
    protected final T getWrapped() {
        return wrapped;
    }

    @Override
    public final int hashCode() {
        return wrapped.hashCode();
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return wrapped.equals(((AbstractWrapper<?>) o).wrapped);
    }

    @Override
    public final String toString() {
        return getClass().getSimpleName() + " [" + wrapped + "]";
    }
}
