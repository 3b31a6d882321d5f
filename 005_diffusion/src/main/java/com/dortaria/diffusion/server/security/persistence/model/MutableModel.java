package com.dortaria.diffusion.server.security.persistence.model;

/**
 * Base for all mutable security model types.
 *
 * @param <M> an interface type that extends <tt>Model</tt>.
 *
 */
public interface MutableModel<M extends Model> {

    /**
     * Returns a model that is immutable.
     *
     * @return an immutable model
     */
    M toReadOnlyModel();
}
