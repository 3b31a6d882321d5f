package com.dortaria.diffusion.io.serialisation;

import java.util.Collection;

/**
 * Object serialisation context. Holds serialisers for different value types.
 *
 */
public interface SerialisationContext {
    /**
     * Retrieve the appropriate serialiser for the specified value type.
     *
     * @param clazz a Class object
     * @return a value serialiser
     */
    <V> Serialiser<V> serialiserFor(Class<V> clazz);

    /**
     * Retrieve a collection of classes supported by this context.
     *
     * @return return a collection of classes for which serialisers are registered.
     */
    Collection<Class<?>> getSupportedTypes();
}
