package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.types.UpdateContext;
import com.dortaria.diffusion.client.types.UpdateType;

import net.jcip.annotations.Immutable;

/**
 * An update context to provide details about the type of the update.
 */
@Immutable
public final class UpdateContextImpl implements UpdateContext {

    /**
     * Constant to say that the value is a snapshot update.
     */
    public static final UpdateContext VALUE = new UpdateContextImpl(UpdateType.SNAPSHOT);

    /**
     * The value is a delta update.
     */
    public static final UpdateContext DELTA = new UpdateContextImpl(UpdateType.DELTA);

    /**
     * The type of the update operation.
     */
    private final UpdateType theUpdateType;

    /**
     * Constructor.
     *
     * @param updateType the type of the update
     */
    private UpdateContextImpl(UpdateType updateType) {
        // The constructor is private, so VALUE and DELTA are the only instances.
        theUpdateType = updateType;
    }

    /**
     * @return the theUpdateType
     */
    @Override
    public UpdateType getUpdateType() {
        return theUpdateType;
    }

    /**
     * Print this update context as a string.
     *
     * @return a string representation of the context.
     */
    @Override
    public String toString() {
        return "Update Context : UpdateType="+theUpdateType.toString();
    }

    /** Hashcode. */
    @Override
    public int hashCode() {
        // Uses only the update type, matching equals.
        return theUpdateType.hashCode();
    }

    /** Equality tests. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Compares exact classes. Since the class is final this acts like instanceof, with null
        // handled first.
        if (null == o || !(getClass().equals(o.getClass()))) {
            return false;
        }
        final UpdateContextImpl other = (UpdateContextImpl) o;

        return theUpdateType.equals(other.theUpdateType);
    }
}
