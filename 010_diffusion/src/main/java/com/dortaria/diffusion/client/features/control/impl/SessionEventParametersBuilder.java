/*
 * Collects a session filter, a set of session property names and an optional start instant, and
 * build freezes them into an immutable Parameters value. The filter and the instant may be null,
 * and anything left unset stays null, except the property set, which starts empty.
 */
package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.collections.ImmutableSet;

import java.time.Instant;
import java.util.Set;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;

/**
 * Builder of session event listener parameters.
 */
@NotThreadSafe
public final class SessionEventParametersBuilder implements ClientControl.SessionEventParameters.Builder {

    private String filter;
    private Set<String> properties = ImmutableSet.empty();
    private Instant after;

    @Override
    public ClientControl.SessionEventParameters.Builder filter(String filter) {
        this.filter = filter;
        return this;
    }

    @Override
    public ClientControl.SessionEventParameters.Builder properties(String... properties) {
        // The varargs array is cloned before the set is made, so later writes to the caller's
        // array do not reach the set. A null array throws NullPointerException from clone.
        this.properties = ImmutableSet.of(properties.clone());
        return this;
    }

    @Override
    public ClientControl.SessionEventParameters.Builder after(Instant after) {
        this.after = after;
        return this;
    }

    @Override
    public ClientControl.SessionEventParameters build() {
        // build does not reset the builder, so every Parameters built before the next properties
        // call shares the same set instance.
        return new Parameters(filter, properties, after);
    }

    /**
     * The parameters a builder built.
     */
    @Immutable
    private static final class Parameters implements ClientControl.SessionEventParameters {
        private final String filter;
        private final Set<String> properties;
        private final Instant after;

        private Parameters(String filter, Set<String> properties, Instant after) {
            this.filter = filter;
            this.properties = properties;
            this.after = after;
        }

        @Override
        public String filter() {
            return filter;
        }

        @Override
        public Set<String> properties() {
            return properties;
        }

        @Override
        public Instant after() {
            return after;
        }
    }
}
