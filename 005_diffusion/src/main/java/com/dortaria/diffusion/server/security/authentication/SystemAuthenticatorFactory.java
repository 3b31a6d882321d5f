package com.dortaria.diffusion.server.security.authentication;

import com.dortaria.diffusion.client.security.authentication.Authenticator;

/**
 * Factory for System Authenticators.
 *
 */
public interface SystemAuthenticatorFactory {

    /**
     * Create a new System Authenticator.
     *
     * @return the System Authenticator.
     */
    Authenticator newAuthenticator();
}
