package com.dortaria.diffusion.api.config;

/**
 * Configuration of Server Authentication.
 *
 */
public interface ServerAuthenticationHandlerConfig extends AuthenticationHandlerConfig {

    /**
     * Get the name of the authentication handler class to use.
     *
     * @return the class name of the authentication handler.
     */
    String getClassName();

}
