package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.types.UpdateContext;
import com.dortaria.diffusion.client.types.UpdateType;

import net.jcip.annotations.Immutable;

/**
 * Context for update operations.
 *
 */
@Immutable
public final class UpdateContextImpl implements UpdateContext {

    private final UpdateType theUpdateType;

    /**
     * Constructor.
     *
     * @param updateType expressing whether the operation is an incremental update or a replacement update.
     */
    public UpdateContextImpl(final UpdateType updateType) {
        theUpdateType = updateType;
    }

    @Override
    public UpdateType getUpdateType() {
        return theUpdateType;
    }

    @Override
    public String toString() {
        // The update type must not be null, or this throws NullPointerException; the constructor
        // stores whatever it is given.
        return "Update Context : UpdateType=" + theUpdateType.toString();
    }
}
