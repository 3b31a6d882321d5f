/*
 * Holds the credentials and session properties of one remote server configuration without setters.
 * A null map stays null; any other map is exposed only through a read-only wrapper.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.security.authentication.RemoteServerConfigurator.RemoteServerConfiguration;
import com.dortaria.diffusion.client.types.Credentials;

import java.util.Collections;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Implementation of  {@link com.dortaria.diffusion.client.security.authentication.RemoteServerConfigurator.RemoteServerConfiguration}.
 *
 */
@Immutable
final class RemoteServerConfigurationImpl implements RemoteServerConfiguration {

    private final Credentials theCredentials;
    private final Map<String, String> theSessionProperties;

    /**
     * Constructor.
     *
     * @param credentials to use.
     * @param sessionProperties to use.
     */
    RemoteServerConfigurationImpl(Credentials credentials, Map<String, String> sessionProperties) {
        theCredentials = credentials;
        // The wrapper is a view over the given map, so changes to that map would still show
        // through; the builder always passes a copy it holds no reference to.
        theSessionProperties = null == sessionProperties ? null : Collections.unmodifiableMap(sessionProperties);
    }

    @Override
    public Credentials getCredentials() {
        return theCredentials;
    }

    @Override
    public Map<String, String> getSessionProperties() {
        // May be null when no properties were supplied; callers must allow for that.
        return theSessionProperties;
    }
}
