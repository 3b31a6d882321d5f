package com.dortaria.diffusion.io.serialisation.impl;

import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.picocontainer.MutablePicoContainer;
import org.picocontainer.PicoBuilder;
import org.picocontainer.PicoCompositionException;

/**
 * Builder for serialisation contexts.
 *
 */
public class PicoSerialisationContextBuilder {
    /**
     * the pico container.
     */
    private final MutablePicoContainer container;

    /**
     * Constructor.
     */
    public PicoSerialisationContextBuilder() {
        // Caching keeps one shared instance per component, and constructor injection lets a
        // serialiser take other registered components as constructor arguments, wired at build
        // time.
        container = new PicoBuilder().withCaching().withConstructorInjection().build();
    }

    /**
     * Add an implementation component.
     *
     * @param instance an instance of the component type
     * @return this builder.
     *
     * @see Serialiser
     */
    public PicoSerialisationContextBuilder add(Object instance) {
        // Any object may be added; only those that are Serialiser instances reach the built
        // context.
        container.addComponent(instance);
        return this;
    }

    /**
     * Build the serialisation context.
     * @return the serialisation context
     * @throws PicoCompositionException
     *             any exception that occurs during instantiation and wiring
     *             internal serialisers
     */
    public SerialisationContext build() throws PicoCompositionException {
        // Each call takes a snapshot of the container's serialisers, so later adds do not change a
        // context already built.
        return new SerialisationContextImpl(container.getComponents(Serialiser.class));
    }

    /**
     * Implementation of {@link SerialisationContext}.
     *
     */
    private static final class SerialisationContextImpl implements SerialisationContext {
        /**
         * map for the serialisers.
         */
        private final Map<Class<?>, Serialiser<?>> serialiserMap;

        /**
         * Constructor.
         *
         * @param serialisers the serialisers specified at build-time
         */
        public SerialisationContextImpl(List<Serialiser> serialisers) {
            // Insertion order is kept, so getSupportedTypes and toString list types in the order
            // the container returned them.
            serialiserMap = new LinkedHashMap<Class<?>, Serialiser<?>>(serialisers.size());

            for (Serialiser<?> serialiser : serialisers) {
                // Keyed by exact value type; if two serialisers share a type, the later one
                // replaces the earlier.
                serialiserMap.put(serialiser.getValueType(), serialiser);
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public <V> Serialiser<V> serialiserFor(Class<V> clazz) {
            // Lookup is by exact class, so a subclass, or a primitive class such as boolean.class,
            // finds nothing unless registered itself.
            Serialiser<V> serialiser = (Serialiser<V>) serialiserMap.get(clazz);

            if (serialiser == null) {
                throw new IllegalArgumentException("No serialiser registered for " + clazz.getName());
            }

            return serialiser;
        }

        @Override
        public Collection<Class<?>> getSupportedTypes() {
            // Read-only view of the key set; callers cannot add or remove types through it.
            return Collections.unmodifiableCollection(serialiserMap.keySet());
        }

        @Override
        public String toString() {
            return serialiserMap.toString();
        }
    }
}
