package com.dortaria.diffusion.client.features.control.clients;

import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.callbacks.Stream;
import com.dortaria.diffusion.client.security.authentication.Authenticator;
import com.dortaria.diffusion.client.session.Feature;
import com.dortaria.diffusion.client.session.SessionId;

import java.util.concurrent.CompletableFuture;

/**
 * A feature to configure authentication of clients.
 *
 */
public interface AuthenticationControl extends Feature {

    /**
     * Registers an {@link Authenticator} as the authentication handler with the given name.
     *
     * @param authenticatorName the name of the authenticator to which the registration should be sent
     * @param authenticator a {@link ControlAuthenticator} implementation
     * @return a {@link CompletableFuture} whose value is a {@link Registration} that can be closed to unregister a
     * handler once it has been registered.
     */
    CompletableFuture<Registration> setAuthenticationHandler(String authenticatorName,
        ControlAuthenticator authenticator);

    /**
     * Revokes the authentication of a session.
     *
     * @param sessionId session identifier of the session whose authentication is to be revoked
     * @return a {@link CompletableFuture} which completes when the revocation request has been processed.
     */
    CompletableFuture<?> revokeAuthentication(SessionId sessionId);

    /**
     * A subinterface of both {@link Stream} and {@link Authenticator}
     */
    interface ControlAuthenticator extends Authenticator, Stream {
        // No methods
    }
}
