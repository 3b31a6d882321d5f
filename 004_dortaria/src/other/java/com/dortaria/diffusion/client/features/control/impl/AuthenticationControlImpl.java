/*
 * Registers a named control authentication handler with the server for the requested session
 * detail types. It checks the session and the three arguments, then hands them to the registration
 * helper it was built with. Nothing is stored beyond that helper, and no registration result is
 * returned or kept.
 */
package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.details.SessionDetails;
import com.dortaria.diffusion.client.features.control.clients.AuthenticationControl;
import com.dortaria.diffusion.client.features.impl.AbstractFeature;
import com.dortaria.diffusion.client.internal.services.AuthenticationHandlerRegistration;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionClosedException;

import java.util.Set;

/**
 * Implementation of AuthenticationControl.
 *
 */
public final class AuthenticationControlImpl extends AbstractFeature implements AuthenticationControl {

    /**
     * Registration handle.
     */
    private final AuthenticationHandlerRegistration authenticationHandlerRegistration;

    /**
     * Constructor.
     */
    public AuthenticationControlImpl(
        Session session,
        InternalSession internalSession,
        AuthenticationHandlerRegistration authenticationHandlerRegistration) {

        // The registration helper is the only field and is only delegated to.
        super(session, internalSession);
        this.authenticationHandlerRegistration = authenticationHandlerRegistration;
    }

    @Override
    public void setAuthenticationHandler(
        String handlerName,
        Set<SessionDetails.DetailType> requestedDetail,
        ControlAuthenticationHandler handler)
            throws IllegalArgumentException, SessionClosedException {

        // The result is discarded; the call runs before any argument check.
        internalSession();
        // Arguments are checked in order: name, detail set, then handler. No registration handle
        // or future is returned to the caller.
        authenticationHandlerRegistration.registerAuthenticationHandler(
            requireNonNull(handlerName, "handlerName is null"),
            requireNonNull(requestedDetail, "requestedDetail is null"),
            requireNonNull(handler, "handler is null"));
    }
}
