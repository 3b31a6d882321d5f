/*
 * Authenticates the new principal and credentials of a change-principal attempt before handing it
 * to the next validator in the chain. When an authentication handler is registered, the outcome
 * arrives through an allow/deny callback: allow forwards the same arguments onward, and deny
 * rejects through the result. With no handler, the attempt is forwarded at once.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.client.details.SessionDetails;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.command.commands.control.client.SessionDetailsImpl;
import com.dortaria.diffusion.server.security.authentication.AuthenticationManager;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link ChangePrincipalValidator}.
 */
@Immutable
final class ChangePrincipalValidatorImpl implements ChangePrincipalValidator {

    private final AuthenticationManager authenticationManager;

    /**
     * Constructor.
     *
     * @param authenticationManager the authentication manager
     */
    ChangePrincipalValidatorImpl(
        AuthenticationManager authenticationManager) {
        this.authenticationManager = authenticationManager;
    }

    @Override
    public void validateChangePrincipal(
        final ChangePrincipalValidator next, final ClientSession.ChangePrincipalResult result,
        final ClientPackageInterface client, final String principal,
        final Credentials credentials) {

        // Without a registered handler no authentication takes place, so the else branch passes
        // the attempt straight on.
        if (authenticationManager.hasHandler()) {
            // Session details are built from the client only when a handler will actually use
            // them.
            final SessionDetails sessionDetails = SessionDetailsImpl.createSessionDetails(client);
            authenticationManager.authenticate(
                principal,
                credentials,
                sessionDetails,
                new AuthenticationManager.AllowOrDeny() {
                    @Override
                    public void allow() {
                        // On allow this validator sets no result itself; the final outcome is left
                        // to the next validator.
                        next.validateChangePrincipal(
                            null, result, client, principal, credentials);
                    }

                    @Override
                    public void deny() {
                        // On deny the chain stops here, and the next validator is never called.
                        result.rejected();
                    }
                });

        }
        else {
            next.validateChangePrincipal(
                null, result, client, principal, credentials);
        }
    }
}
