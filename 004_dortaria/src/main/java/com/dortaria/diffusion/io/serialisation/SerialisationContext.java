package com.dortaria.diffusion.io.serialisation;

import java.util.Collection;

/**
 * A repository for Serialisers that provides lookup by value type or serialiser
 * class.
 */
public interface SerialisationContext {
    /**
     * Get the serialiser for the given V.
     *
     * @param <V> - the type of value
     * @param valueType - the specified value
     * @return the serialiser for the specified class or null if not currently
     *         configured
     */
    <V> Serialiser<V> serialiserFor(Class<V> valueType);

    /**
     * Get the serialiser described by the specified class.
     *
     * @param <V> - the type of value
     * @param serialiserClass - the specified serialiser
     * @return an instance of the serialiser, cached if appropriate
     */
    <V> Serialiser<V> getInstance(Class<? extends Serialiser<V>> serialiserClass);

    /**
     * @return the set of serialisers constructed for this context
     */
    Collection<Serialiser<?>> serialisers();
}
