/*
 * Reauthenticates an existing session as a possibly different user. The session's current
 * properties are copied and given the default roles for the new username, then passed to the
 * authentication manager with the proposed properties. If the manager allows the request, its
 * result is merged into the copy and the session takes on that identity before the future
 * completes true. If it denies, the future completes false and the session is left unchanged.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.server.security.authentication.AuthenticationManager;
import com.dortaria.diffusion.server.security.authentication.model.DefaultRoles;
import com.dortaria.diffusion.utils.PropertyUtils;
import com.dortaria.diffusion.utils.ServerPropertyUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * Reauthenticator.
 *
 */
@Immutable
final class ReauthenticatorImpl implements Reauthenticator {

    private final AuthenticationManager theAuthenticationManager;
    /**
     * Roles assigned to the principal before authentication.
     */
    private final DefaultRoles theDefaultRoles;

    /**
     * Constructor.
     * @param authenticationManager
     *          The authentication manager.
     * @param defaultRoles
     *          Default roles.
     */
    ReauthenticatorImpl(
            AuthenticationManager authenticationManager,
            DefaultRoles defaultRoles) {
        theAuthenticationManager = authenticationManager;
        theDefaultRoles = defaultRoles;
    }

    @Override
    public CompletableFuture<Boolean> validateReauthenticate(
            final ClientPackageInterface client,
            final String username,
            final Credentials credentials,
            final Map<String, String> proposedProperties) {

        // Working on a copy means a denied request leaves the live session properties untouched.
        final Map<String, String> sessionProperties = new HashMap<>(client.getSessionProperties().getAllProperties());
        // This overwrites any existing roles, so authentication starts from the new username's
        // default roles rather than the old principal's roles.
        sessionProperties.put("$Roles", PropertyUtils.setToString(theDefaultRoles.forPrincipal(username)));

        final CompletableFuture<Boolean> cf = new CompletableFuture<>();
        theAuthenticationManager.authenticate(
                username,
                credentials,
                sessionProperties,
                proposedProperties,
                new AuthenticationManager.Callback() {

                    @Override
                    public void allow(Map<String, String> result) {
                        ServerPropertyUtils.updateSessionProperties(sessionProperties, result);
                        // The identity changes before the future completes, so anything chained on
                        // the future sees the new identity.
                        client.changeIdentity(sessionProperties);
                        
                        cf.complete(true);
                    }
                    @Override
                    public void deny() {
                        cf.complete(false);
                    }
                });

        return cf;
    }
}
