package com.dortaria.diffusion.server.security.authentication;

import com.dortaria.diffusion.client.security.authentication.Authenticator;

/**
 * A factory for creating Authenticators for use by the server.
 * 
 *        Produces authenticator objects that can be asked to authenticate requests by name and are backed by control
 *        sessions.
 *
 */
public interface ClientAuthenticatorFactory {

    /**
     * Create an authenticator that redirects authentication requests to a control session registered under the given
     * name.
     * 
     * @param name The name of the handler to redirect over.
     * @return An authenticator which will redirect all requests,
     */
    Authenticator createAuthenticator(String name);
}
