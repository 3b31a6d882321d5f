package com.dortaria.diffusion.server.security.authentication;

import com.dortaria.diffusion.api.config.AuthenticationHandlerConfig;

import java.util.List;

/**
 * The configuration options for an AuthenticationManager.
 *
 */
public interface AuthenticationManagerConfiguration {

    /**
     * Get the handler configuration.
     * @return the authentication handler configurations
     */
    List<AuthenticationHandlerConfig> getAuthenticationHandlers();

}
