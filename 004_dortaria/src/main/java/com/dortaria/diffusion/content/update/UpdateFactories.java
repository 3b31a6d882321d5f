package com.dortaria.diffusion.content.update;

import com.dortaria.diffusion.client.content.update.UpdateFactory;

/**
 * Provides a way to obtain factories for {@link Update} instances.
 */
public interface UpdateFactories {

    /**
     * Gets a factory for a specified type.
     * 
     * @param <F> The type of factory
     * 
     * @param factoryClass class of factory
     * 
     * @return a factory of the requested type
     */
    <F extends UpdateFactory> F getFactory(Class<F> factoryClass) throws IllegalArgumentException,
        UnsupportedOperationException;

}
