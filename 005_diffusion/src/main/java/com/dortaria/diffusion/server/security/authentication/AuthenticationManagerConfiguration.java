package com.dortaria.diffusion.server.security.authentication;

import com.dortaria.diffusion.api.config.AuthenticationHandlerConfig;
import com.dortaria.diffusion.api.config.SystemAuthenticationHandlerConfig;

import java.util.List;

/**
 * Configuration for the authentication manager.
 *
 */
public interface AuthenticationManagerConfiguration {

    /**
     * @return the authentication handlers to use
     */
    List<AuthenticationHandlerConfig> getAuthenticationHandlers();

    /**
     * @return the system authentication handler configuration
     */
    SystemAuthenticationHandlerConfig getSystemAuthenticationHandler();

}
