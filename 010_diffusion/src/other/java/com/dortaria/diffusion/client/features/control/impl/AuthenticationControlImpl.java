/*
 * Lets a session register a named control authenticator and revoke another session's
 * authentication. Registration is delegated to the registration service passed to the constructor.
 * Revocation is sent as a command through a reference that the constructor obtains once from the
 * session's service locator. Both methods check their arguments for null before doing anything
 * else, so a null throws NullPointerException from the call itself rather than failing the future.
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
import com.dortaria.diffusion.java7.Functions;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

/**
 * Implementation of {@link AuthenticationControl}.
 */
public final class AuthenticationControlImpl extends AbstractFeature implements AuthenticationControl {

    /**
     * The authenticator registration service.
     */
    private final AuthenticatorRegistration authenticatorRegistration;

    /**
     * The proxy for the revoke authentication service.
     */
    private final ServiceReference<RevokeAuthenticationRequest, Void> revokeService;

    /**
     * Constructor.
     *
     * @param session the session to which this feature is attached
     * @param internalSession the internal session
     * @param authenticatorRegistration the authenticator registration service
     */
    public AuthenticationControlImpl(
        Session session,
        InternalSession internalSession,
        AuthenticatorRegistration authenticatorRegistration) {

        super(session, internalSession);

        // The registration service is kept exactly as given, and setAuthenticationHandler
        // delegates straight to it.
        this.authenticatorRegistration = authenticatorRegistration;

        revokeService = internalSession
            .getServiceLocator()
            .obtainService(CommonServices.REVOKE_AUTHENTICATION);
    }

    @Override
    public CompletableFuture<Registration> setAuthenticationHandler(String name, ControlAuthenticator authenticator) {
        // The name is checked before the authenticator, so if both are null the exception reports
        // the name.
        return authenticatorRegistration.register(
            Objects.requireNonNull(name, "name is null"),
            Objects.requireNonNull(authenticator, "authenticator is null"));
    }

    @Override
    public CompletableFuture<?> revokeAuthentication(SessionId sessionId) {
        // The session id must be an InternalSessionId. After the null check, the cast throws
        // ClassCastException for any other SessionId implementation. The Void reply goes through
        // identity to fit the wildcard return type.
        return 
            revokeService
                .sendCommand(
                    new RevokeAuthenticationRequest(
                        (InternalSessionId) Objects.requireNonNull(sessionId, "sessionId is null")))
                .thenApply(Functions.identity());
    }
}
