package com.dortaria.diffusion.api.config;

import java.util.List;

/**
 * Configuration of Security configuration.
 *
 */
public interface SecurityConfig extends Config {

    /**
     * Set the list of authentication handlers.
     *
     * @param authenticationHandlerConfigList
     *            the authentication handler configurations.
     * @throws ConfigException
     *             if an error occurs (e.g. null or duplicate handler names supplied).
     */
    void setAuthenticationHandlers(List<? extends AuthenticationHandlerConfig> authenticationHandlerConfigList)
        throws ConfigException;

    /**
     * Get the configurations of the authentication handlers.
     *
     * @return the configured list of authentication handlers.
     */
    List<AuthenticationHandlerConfig> getAuthenticationHandlers();

    /**
     * Set the class name of the authorisation handler publishers use.
     *
     * @param className the class name
     * @throws ConfigException if the configuration is locked
     */
    void setAuthorisationHandlerClass(String className) throws ConfigException;

    /**
     * @return the class name of the authorisation handler, or null
     */
    String getAuthorisationHandlerClass();

}
