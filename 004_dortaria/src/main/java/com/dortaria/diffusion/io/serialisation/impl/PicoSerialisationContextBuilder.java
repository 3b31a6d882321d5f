/*
 * Registers instances with add into a PicoContainer that caches components and uses constructor
 * injection; build then takes every component that is a Serialiser and indexes it in
 * SerialisationContextImpl. The context looks serialisers up either by value type (serialiserFor)
 * or by the serialiser's own class (getInstance). When two serialisers share a value type, that
 * type's entry becomes the sentinel MULTIPLE_SERIALISERS, so lookups by that type fail while each
 * serialiser stays reachable by its class. The maps are filled once in the constructor, so
 * instances added after build do not appear in an already built context.
 */
package com.dortaria.diffusion.io.serialisation.impl;

import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.picocontainer.MutablePicoContainer;
import org.picocontainer.PicoBuilder;
import org.picocontainer.PicoCompositionException;

/**
 * {@link SerialisationContext} factory that uses PicoContainer to find {@link Serialiser}s.
 *
 */
public class PicoSerialisationContextBuilder {
    /**
     * Marker stored in serialiserMap for a value type claimed by more than one serialiser;
     * serialiserFor detects it by identity, and its own methods throw if it is ever used.
     */
    private static final Serialiser<Object> MULTIPLE_SERIALISERS =
            new AbstractSerialiser<Object>(Object.class) {
                @Override
                public void write(OutputStream out, Object _null) {
                    throw new UnsupportedOperationException("Not implemented");
                }

                @Override
                protected Object readUnchecked(InputStream in) {
                    throw new UnsupportedOperationException("Not implemented");
                }
            };

    private final MutablePicoContainer container;

    /**
     * Constructor.
     */
    public PicoSerialisationContextBuilder() {
        this.container = new PicoBuilder()
            .withCaching()
            .withConstructorInjection()
            .build();
    }

    /**
     * Add an instance to the {@link MutablePicoContainer}.
     *
     * @param instance The instance to add
     * @return The current instance.
     */
    public PicoSerialisationContextBuilder add(Object instance) {
        container.addComponent(instance);
        return this;
    }

    /**
     * Build a {@link SerialisationContext} containing the registered {@link Serialiser}s.
     *
     * @return A SerialisationContext containing the registered {@link Serialiser}s.
     * @throws PicoCompositionException is there is a composition error
     */
    public SerialisationContext build() throws PicoCompositionException {
        return new SerialisationContextImpl(container.getComponents(Serialiser.class));
    }

    /**
     * {@link SerialisationContext} implementation that uses PicoContainer to find {@link Serialiser}s,
     * keyed by value class.
     *
     */
    private static final class SerialisationContextImpl implements SerialisationContext {

        /**
         * Keyed by the serialiser's concrete class, so a second instance of the same class
         * replaces the first here.
         */
        private final Map<Class<?>, Serialiser<?>> serialiserClasses;
        private final Map<Class<?>, Serialiser<?>> serialiserMap;

        /**
         * Constructor.
         *
         * @param serialisers The list of {@link Serialiser}s
         */
        SerialisationContextImpl(List<Serialiser> serialisers) {
            serialiserMap = new LinkedHashMap<>(serialisers.size());
            serialiserClasses = new HashMap<>(serialisers.size());

            for (Serialiser<?> s : serialisers) {
                serialiserClasses.put(s.getClass(), s);
                Class<?> v = s.getValueType();
                // If two serialisers both report String as their value type, the second put
                // returns the first, and the entry is overwritten with the marker. A third one for
                // String also gets a non-null previous (the marker) and leaves the marker in
                // place.
                Serialiser<?> previous = serialiserMap.put(v, s);
                if (previous != null) {
                    serialiserMap.put(v, MULTIPLE_SERIALISERS);
                }
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public <V> Serialiser<V> serialiserFor(Class<V> clazz) {
            Serialiser<V> serialiser = (Serialiser<V>) serialiserMap.get(clazz);
            if (serialiser == null) {
                throw new IllegalArgumentException("No serialiser registered for " + clazz);
            } else if (serialiser == MULTIPLE_SERIALISERS) {
                // Refuses to choose between ambiguous serialisers; the caller can still reach a
                // specific one through getInstance.
                throw new IllegalArgumentException("Multiple serialisers registered for " + clazz);
            }
            return serialiser;
        }

        @SuppressWarnings("unchecked")
        @Override
        public <V> Serialiser<V> getInstance(Class<? extends Serialiser<V>> clazz) {
            Serialiser<V> serialiser = (Serialiser<V>) serialiserClasses.get(clazz);
            if (serialiser == null) {
                throw new IllegalArgumentException("No serialiser registered for " + clazz.getName());
            }
            return serialiser;
        }

        @Override
        public Collection<Serialiser<?>> serialisers() {
            // Built from the by-class map, so it includes serialisers whose value type is
            // ambiguous, but only one per concrete class.
            return Collections.unmodifiableCollection(serialiserClasses.values());
        }

        @Override
        public String toString() {
            return serialiserMap.toString();
        }
    }
}
