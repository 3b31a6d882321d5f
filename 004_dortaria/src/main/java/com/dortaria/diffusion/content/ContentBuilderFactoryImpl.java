/*
 * Maps each supported builder interface to a concrete class and creates a new instance of that
 * class by reflection on each request. The map is filled once in the constructor and only read
 * after that. Null or unmapped types, and classes that cannot be created, all fail with
 * IllegalArgumentException.
 */
package com.dortaria.diffusion.content;

import com.dortaria.diffusion.client.content.ContentBuilder;
import com.dortaria.diffusion.client.content.RecordContentBuilder;
import com.dortaria.diffusion.client.content.SimpleContentBuilder;

import java.util.HashMap;
import java.util.Map;

public final class ContentBuilderFactoryImpl implements ContentBuilderFactory {

    private final Map<Class<? extends ContentBuilder<?>>, Class<? extends ContentBuilder<?>>> theBuilderMap =
        new HashMap<Class<? extends ContentBuilder<?>>, Class<? extends ContentBuilder<?>>>();

    public ContentBuilderFactoryImpl() {
        theBuilderMap.put(SimpleContentBuilder.class, SimpleContentBuilderImpl.class);
        theBuilderMap.put(RecordContentBuilder.class, RecordContentBuilderImpl.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <B extends ContentBuilder<B>> B newBuilder(Class<B> builderType) throws IllegalArgumentException {

        if (builderType == null) {
            throw new IllegalArgumentException("Null builder type");
        }

        // The lookup uses the exact interface class, so passing an implementation class or any
        // other subtype finds nothing and is rejected.
        final Class<?> theBuilderClass = theBuilderMap.get(builderType);
        if (theBuilderClass == null) {
            throw new IllegalArgumentException(builderType + " not supported");
        }

        try {
            // Class.newInstance needs an accessible no-argument constructor, and each call returns
            // a separate builder.
            return (B) theBuilderClass.newInstance();
        } catch (InstantiationException | IllegalAccessException ex) {
            throw new IllegalArgumentException("Builder creation error", ex);
        }

    }

}
