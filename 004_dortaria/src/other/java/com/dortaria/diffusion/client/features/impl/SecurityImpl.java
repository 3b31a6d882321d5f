/*
 * Changes the session's principal by sending a change-principal command with the new principal and
 * credentials. A true reply updates the locally held principal and reports success, false reports
 * an authentication failure, and a failed command reports a discard. The plain-callback form goes
 * through a shared adapter that uses the callback as the context.
 */
package com.dortaria.diffusion.client.features.impl;

import com.dortaria.diffusion.client.features.Security;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.command.commands.security.ChangePrincipalRequest;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;

/**
 * Main implementation for {@code Security} feature.
 */
public class SecurityImpl extends AbstractFeature implements Security {

    /**
     * Holds no state, so one instance serves every plain-callback call.
     */
    private static final ChangePrincipalContextCallback<ChangePrincipalCallback> CHANGE_PRINCIPAL_CONTEXT_CALLBACK_ADAPTER =
            new ChangePrincipalContextCallbackAdapter();

    /** Service to change the session's principal */
    private final ServiceReference<ChangePrincipalRequest, Boolean> changePrincipalService;

    /**
     * Ctor.
     * 
     * @param session the session exposed by the API
     * @param internalSession the session held internally by the client library
     */
    public SecurityImpl(Session session,
            InternalSession internalSession) {
        super(session, internalSession);

        final ServiceLocator serviceSender = internalSession.getServiceLocator();
        changePrincipalService = serviceSender.obtainService(StandardServices.CHANGE_PRINCIPAL);
    }

    @Override
    public void changePrincipal(String principal, Credentials credentials, ChangePrincipalCallback callback) {
        // The null check is needed here because the context form only sees the adapter, which is
        // never null.
        changePrincipal(principal, credentials, requireNonNull(callback, "callback is null"),
            CHANGE_PRINCIPAL_CONTEXT_CALLBACK_ADAPTER);
    }

    @Override
    public <C> void changePrincipal(
        final String principal,
        Credentials credentials,
        final C context,
        final ChangePrincipalContextCallback<C> callback) {
        // Only the callback is checked; the principal and credentials go into the request as
        // given.
        requireNonNull(callback, "callback is null");

        // The closed check runs before the command is sent, and the returned session is kept for
        // the response handler to update.
        final InternalSession internalSession = internalSession();

        changePrincipalService.sendCommand(new ChangePrincipalRequest(principal, credentials),
                new ReferenceCallback<Boolean>() {
                    @Override
                    public void onResponse(Boolean success) {
                        if (success) {
                            // The principal is stored locally before the callback runs, so code
                            // run from onPrincipalChanged already finds the session's principal
                            // updated.
                            internalSession.setPrincipal(principal);
                            callback.onPrincipalChanged(context);
                        }
                        else {
                            // The server refused the change, so the local principal stays as it
                            // was.
                            callback.onAuthenticationFailure(context);
                        }
                    }

                    @Override
                    public void onFailure(Throwable reason) {
                        // A failed command leaves the local principal unchanged and only reports a
                        // discard; the cause is not passed on.
                        callback.onDiscard(context);
                    }
                });

    }

    private static class ChangePrincipalContextCallbackAdapter
            implements ChangePrincipalContextCallback<ChangePrincipalCallback> {
        @Override
        public void onDiscard(ChangePrincipalCallback context) {
            context.onDiscard();
        }

        @Override
        public void onPrincipalChanged(ChangePrincipalCallback context) {
            context.onPrincipalChanged();
        }

        @Override
        public void onAuthenticationFailure(ChangePrincipalCallback context) {
            context.onAuthenticationFailure();
        }
    }
}
