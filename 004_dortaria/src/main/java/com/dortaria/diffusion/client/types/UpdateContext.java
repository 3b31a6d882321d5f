package com.dortaria.diffusion.client.types;

/**
 * Context about how an update should be performed.
 *
 */
public interface UpdateContext {

    /**
     * Returns the type of update which should be performed.
     *
     * @return the type of update which should be performed
     */
    UpdateType getUpdateType();

}
