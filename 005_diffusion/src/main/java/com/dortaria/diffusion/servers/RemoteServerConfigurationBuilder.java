/*
 * Collects credentials and session properties under the instance lock and turns them into a
 * RemoteServerConfigurationImpl. The property map is either null or non-empty, so build passes
 * null when no property is set. build copies the map, so later builder calls never alter
 * configurations already built.
 */
package com.dortaria.diffusion.servers;

import static java.util.Objects.requireNonNull;

import com.dortaria.diffusion.client.security.authentication.RemoteServerConfigurator.RemoteServerConfiguration;
import com.dortaria.diffusion.client.types.Credentials;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Thread-safe {@link com.dortaria.diffusion.client.security.authentication.RemoteServerConfigurator.RemoteServerConfiguration.Builder} implementation.
 *
 */
@ThreadSafe
final class RemoteServerConfigurationBuilder implements RemoteServerConfiguration.Builder {

    @GuardedBy("this")
    private Credentials theCredentials = null;
    @GuardedBy("this")
    private Map<String, String> theSessionProperties = null;

    @Override
    public synchronized RemoteServerConfiguration.Builder credentials(Credentials credentials) {
        theCredentials = credentials;
        return this;
    }

    @Override
    public synchronized RemoteServerConfiguration.Builder sessionProperty(String key, String value) {

        // A null key is rejected; a null value means remove. Example: sessionProperty("a", "x")
        // creates the map, then sessionProperty("a", null) empties it and resets it to null.
        requireNonNull(key, "key is null");
        if (null == theSessionProperties) {
            // A null value with no map yet is a no-op, so no empty map is ever created.
            if (null != value) {
                theSessionProperties = new HashMap<>();
                theSessionProperties.put(key, value);
            }
        } else {
            if (null == value) {
                theSessionProperties.remove(key);
                if (theSessionProperties.isEmpty()) {
                    theSessionProperties = null;
                }
            } else {
                theSessionProperties.put(key, value);
            }
        }
        return this;
    }

    @Override
    public synchronized RemoteServerConfiguration.Builder sessionProperties(Map<String, String> properties) {
        if (null == properties || properties.isEmpty()) {
            theSessionProperties = null;
        } else {
            // All entries are validated before the field is assigned, so a map with a null key or
            // value throws and leaves the earlier properties unchanged.
            for (Entry<String, String> entry : properties.entrySet()) {
                requireNonNull(
                    entry.getKey(),
                    "Property map has a null key with value '" + entry.getValue() + "'");
                requireNonNull(
                    entry.getValue(),
                    "Property map has a null value at key '" + entry.getKey() + "'");
            }
            // Copied so that later changes to the caller's map do not reach this builder.
            theSessionProperties = new HashMap<>(properties);
        }
        return this;
    }

    @Override
    public synchronized RemoteServerConfiguration build() {
        // A fresh copy per build keeps each built configuration independent of this builder and of
        // other configurations.
        return new RemoteServerConfigurationImpl(
            theCredentials,
            null == theSessionProperties ? null : new HashMap<>(theSessionProperties));
    }
}
