package com.dortaria.diffusion.api.config;

/**
 * Configuration of an authentication handler specifically for use by the ControlAPI, such
 * as Diffusion Control Client (DCC).
 *
 */
public interface ControlAuthenticationHandlerConfig extends AuthenticationHandlerConfig {

    /**
     * Gets the handler name that control authentication should be delegated to.
     *
     * @return The authentication handler name
     */
    String getHandlerName();
}
