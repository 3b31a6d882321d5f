/*
 * Holds one shared instance of each supported update factory, keyed by the factory interface it is
 * requested under, and hands them out through getFactory. The constructor fills the map with five
 * entries and nothing changes it afterwards, so repeated calls with the same type return the same
 * instance. A null type gives IllegalArgumentException, and any type not registered gives
 * UnsupportedOperationException.
 */
package com.dortaria.diffusion.content.update;

import com.dortaria.diffusion.client.content.update.ContentUpdateFactory;
import com.dortaria.diffusion.client.content.update.PagedRecordOrderedUpdateFactory;
import com.dortaria.diffusion.client.content.update.PagedRecordUnorderedUpdateFactory;
import com.dortaria.diffusion.client.content.update.PagedStringOrderedUpdateFactory;
import com.dortaria.diffusion.client.content.update.PagedStringUnorderedUpdateFactory;
import com.dortaria.diffusion.client.content.update.UpdateFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of {@link UpdateFactories}.
 */
public final class UpdateFactoriesImpl implements UpdateFactories {

    private final Map<Class<? extends UpdateFactory>, UpdateFactory> theFactories;

    /**
     * Constructor
     */
    public UpdateFactoriesImpl() {
        theFactories = new HashMap<Class<? extends UpdateFactory>, UpdateFactory>();
        theFactories.put(ContentUpdateFactory.class, new ContentUpdateFactoryImpl());
        theFactories.put(PagedRecordOrderedUpdateFactory.class, new PagedRecordOrderedUpdateFactoryImpl());
        theFactories.put(PagedStringOrderedUpdateFactory.class, new PagedStringOrderedUpdateFactoryImpl());
        theFactories.put(PagedRecordUnorderedUpdateFactory.class, new PagedRecordUnorderedUpdateFactoryImpl());
        theFactories.put(PagedStringUnorderedUpdateFactory.class, new PagedStringUnorderedUpdateFactoryImpl());
    }

    @Override
    public <F extends UpdateFactory> F getFactory(final Class<F> factoryType)
            throws IllegalArgumentException, UnsupportedOperationException {
        if (factoryType == null) {
            throw new IllegalArgumentException("Null factoryType");
        }
        // The cast is unchecked because of erasure, so if a stored value did not match its key,
        // the ClassCastException would surface in the caller at assignment rather than here.
        @SuppressWarnings("unchecked")
        F factory = (F) theFactories.get(factoryType);
        // Keys must match exactly, so asking for UpdateFactory.class itself, or for an
        // implementation class, lands here.
        if (factory == null) {
            throw new UnsupportedOperationException(factoryType + " is not a supported update factory type");
        }
        return factory;
    }
}
