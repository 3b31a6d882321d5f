package com.dortaria.diffusion.server.security.authentication;

import com.dortaria.diffusion.client.security.authentication.Authenticator;

/**
 * {@link ServerAuthenticator} is (at best) a duplicate of
 * {@link Authenticator}.  This interface exists to be able to create
 * something that is used specifically to perform authentication in this
 * process. This is not intended to be on the SDK
 *
 */
public interface ServerAuthenticator extends Authenticator {
    // Intentionally empty
}
