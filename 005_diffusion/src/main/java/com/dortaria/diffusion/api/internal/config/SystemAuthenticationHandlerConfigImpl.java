package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.SystemAuthenticationHandlerConfig;

import net.jcip.annotations.Immutable;

/**
 * Class that holds the configuration data for the internal system
 * authentication handler.
 *
 */
@Immutable
public final class SystemAuthenticationHandlerConfigImpl implements
    SystemAuthenticationHandlerConfig {

    private final String hashScheme;

    /**
     * Constructor.
     * Constructs a SystemAuthenticationHandlerConfigImpl with default hash
     * scheme.
     */
    public SystemAuthenticationHandlerConfigImpl() {
        // Default scheme used when none is given.
        this("PBKDF-SHA256-1000");
    }

    /**
     * @param hashScheme The scheme that passwords are hashed with.
     */
    public SystemAuthenticationHandlerConfigImpl(String hashScheme) {
        this.hashScheme = hashScheme;
    }

    /**
     * @return The hash scheme the password is hashed with.
     */
    @Override
    public String getHashScheme() {
        return this.hashScheme;
    }

}
