package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.features.control.clients.AuthenticationControl;

import java.util.concurrent.CompletableFuture;

/**
 * Registers control authenticators with the server.
 */
public interface AuthenticatorRegistration {

    /**
     * Register an authenticator.
     *
     * @param name the name of the authenticator in the server's configuration
     * @param authenticator the authenticator
     * @return completes with the registration when the server has accepted it
     */
    CompletableFuture<Registration> register(String name, AuthenticationControl.ControlAuthenticator authenticator);
}
