package com.dortaria.diffusion.api.config;

/**
 * The System Authentication Handler configuration.
 *
 */
public interface SystemAuthenticationHandlerConfig extends AuthenticationHandlerConfig
{
    /**
     * @return The hash scheme to use to read the file.
     */
    public String getHashScheme();
}
