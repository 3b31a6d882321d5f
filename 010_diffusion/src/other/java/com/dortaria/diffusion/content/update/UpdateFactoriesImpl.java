/*
 * Serves the one supported update factory, a single ContentUpdateFactoryImpl created with this
 * object and returned on every matching request.
 */
package com.dortaria.diffusion.content.update;

import com.dortaria.diffusion.client.content.update.ContentUpdateFactory;
import com.dortaria.diffusion.client.content.update.UpdateFactory;

import java.util.Objects;

/**
 * Implementation of {@link UpdateFactories}.
 */
public final class UpdateFactoriesImpl implements UpdateFactories {

    private final UpdateFactory theContentUpdateFactory;

    public UpdateFactoriesImpl() {
        theContentUpdateFactory = new ContentUpdateFactoryImpl();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <F extends UpdateFactory> F getFactory(Class<F> factoryType)
        throws UnsupportedOperationException {
        // Compares by class identity, so a null type throws NullPointerException and every other
        // type, including any subtype, is refused.
        if (Objects.requireNonNull(factoryType) == ContentUpdateFactory.class) {
            return (F) theContentUpdateFactory;
        }
        throw new UnsupportedOperationException(
            factoryType + " is not a supported update factory type");
    }
}
