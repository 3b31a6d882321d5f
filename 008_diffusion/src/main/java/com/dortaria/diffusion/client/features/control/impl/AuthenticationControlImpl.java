/*
 * Implements authentication control by passing handler registration to the supplied
 * AuthenticatorRegistration and by sending revocation commands through a service looked up once,
 * at construction, from the session's service locator. Both methods check their arguments for null
 * before anything is sent, so bad input throws at the call instead of failing the returned future.
 */
package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.features.control.clients.AuthenticationControl;
import com.dortaria.diffusion.client.features.impl.AbstractFeature;
import com.dortaria.diffusion.client.internal.services.AuthenticatorRegistration;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.command.commands.security.RevokeAuthenticationRequest;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

/**
 * Implementation of {@link AuthenticationControl}.
 */
public final class AuthenticationControlImpl extends AbstractFeature implements AuthenticationControl {
    private final AuthenticatorRegistration control;
    private final ServiceReference<RevokeAuthenticationRequest, Void> revokeService;

    /**
     * Constructor.
     *
     * @param clientSession the external session
     * @param session the feature's session
     * @param control the authenticator registration
     */
    public AuthenticationControlImpl(
            Session clientSession,
            InternalSession session,
            AuthenticatorRegistration control) {
        super(clientSession, session);
        this.control = control;

        // The service reference is fetched once here and reused for every revocation, so the
        // internal session's service locator must be usable during construction.
        revokeService = session.getServiceLocator().obtainService(CommonServices.REVOKE_AUTHENTICATION);
    }

    @Override
    public CompletableFuture<Registration> setAuthenticationHandler(
            String authenticatorName,
            ControlAuthenticator authenticator) {
        // The null checks run before register is called, so nothing is registered when either
        // argument is missing.
        return control.register(
                Objects.requireNonNull(authenticatorName, "name is null"),
                Objects.requireNonNull(authenticator, "authenticator is null"));
    }

    @Override
    public CompletableFuture<?> revokeAuthentication(SessionId sessionId) {
        // The cast needs the given id to be an InternalSessionId, or a ClassCastException is
        // thrown at the call. thenApply with identity returns a new dependent stage instead of the
        // service's own future.
        return revokeService
                .sendCommand(new RevokeAuthenticationRequest(
                        (InternalSessionId) Objects.requireNonNull(sessionId, "sessionId is null")))
                .thenApply(Function.identity());
    }
}
