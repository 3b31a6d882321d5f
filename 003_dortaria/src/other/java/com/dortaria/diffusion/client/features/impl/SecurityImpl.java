/*
 * Asks the server to change the session's principal. A ChangePrincipalRequest carrying the
 * principal and credentials goes through the CHANGE_PRINCIPAL service reference. A true response
 * records the new principal on the internal session and then tells the caller. A false response
 * reports an authentication failure, and a failed command reports a discard. The plain-callback
 * overload reaches the context overload through a shared static adapter.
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
 * Implementation of {@link Security}.
 */
public class SecurityImpl extends AbstractFeature implements Security {

    private final ServiceReference<ChangePrincipalRequest, Boolean> changePrincipalService;

    /**
     * Holds no state, so one instance serves every plain-callback request; the
     * ChangePrincipalCallback travels as the context.
     */
    private static final ChangePrincipalContextCallback<ChangePrincipalCallback>
    CHANGE_PRINCIPAL_CONTEXT_CALLBACK_ADAPTER =
            new ChangePrincipalContextCallbackAdapter();

    /**
     * Constructor.
     *
     * @param session the session object
     * @param internalSession the session's feature context
     */
    public SecurityImpl(
            Session session,
            InternalSession internalSession) {
        super(session, internalSession);

        ServiceLocator services = internalSession.getServiceLocator();
        changePrincipalService = services.obtainService(StandardServices.CHANGE_PRINCIPAL);
    }

    @Override
    public void changePrincipal(
            String principal,
            Credentials credentials,
            ChangePrincipalCallback callback) {

        // Checked here because the context overload only sees the non-null adapter, so a null
        // callback would otherwise fail only when the response arrives.
        if (callback == null) {
            throw new IllegalArgumentException("Null callback");
        }

        changePrincipal(
                principal, credentials, callback, CHANGE_PRINCIPAL_CONTEXT_CALLBACK_ADAPTER);
    }

    @Override
    public <C> void changePrincipal(
            final String principal,
            Credentials credentials,
            final C context,
            final ChangePrincipalContextCallback<C> callback) {

        // Principal and credentials are not checked; they go into the request exactly as given.
        if (callback == null) {
            throw new IllegalArgumentException("Null callback");
        }

        getInternalSession().checkNotClosed();

        changePrincipalService.sendCommand(
                new ChangePrincipalRequest(principal, credentials),
                new ReferenceCallback<Boolean>() {
                    @Override
                    public void onResponse(Boolean response) {
                        // The local principal is updated only on a true response, and before the
                        // caller is notified; a rejected change leaves it as it was.
                        if (response) {
                            getInternalSession().setPrincipal(principal);
                            callback.onPrincipalChanged(context);
                        } else {
                            callback.onAuthenticationFailure(context);
                        }
                    }

                    @Override
                    public void onFailure() {
                        // A command failure differs from a false response: the first is a discard,
                        // the second an authentication failure.
                        callback.onDiscard(context);
                    }
                });
    }

    /**
     * Allows a {@link ChangePrincipalCallback} to fulfill all behaviour of a {@link ChangePrincipalContextCallback}.
     *
     * @see #CHANGE_PRINCIPAL_CONTEXT_CALLBACK_ADAPTER
     */
    private static class ChangePrincipalContextCallbackAdapter implements ChangePrincipalContextCallback<ChangePrincipalCallback> {
        /**
         * Maps each context-callback event onto the matching no-argument ChangePrincipalCallback
         * method.
         */
        @Override
        public void onDiscard(ChangePrincipalCallback callback) {
            callback.onDiscard();
        }

        @Override
        public void onPrincipalChanged(ChangePrincipalCallback callback) {
            callback.onPrincipalChanged();
        }

        @Override
        public void onAuthenticationFailure(ChangePrincipalCallback callback) {
            callback.onAuthenticationFailure();
        }

    }
}
