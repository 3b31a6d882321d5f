/*
 * Checks a client's request to change principal by authenticating the new principal and
 * credentials against a copy of the client's session properties. In that copy, $Roles is replaced
 * by the default roles for the new principal before authentication. If the authentication manager
 * allows, the result is merged into the copy, the client takes on that identity, and the request
 * is reported as accepted; if it denies, the request is reported as rejected and the client is
 * left unchanged.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.server.security.authentication.AuthenticationManager;
import com.dortaria.diffusion.server.security.authentication.model.DefaultRoles;
import com.dortaria.diffusion.utils.PropertyUtils;
import com.dortaria.diffusion.utils.ServerPropertyUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Perform some validation checks when a client attempts to change credentials.
 */
@Immutable
final class ChangePrincipalValidatorImpl implements ChangePrincipalValidator {

    private final AuthenticationManager authenticationManager;
    private final DefaultRoles defaultRoles;

    ChangePrincipalValidatorImpl(
        AuthenticationManager authenticationManager,
        DefaultRoles defaultRoles) {
        this.authenticationManager = authenticationManager;
        this.defaultRoles = defaultRoles;
    }

    @Override
    public void validateChangePrincipal(
        ClientSession.ChangePrincipalResult changePrincipalResult,
        ClientPackageInterface client,
        String principal,
        Credentials credentials) {
        // A copy is used so the live session properties stay as they are unless authentication
        // allows the change.
        Map<String, String> sessionProperties = new HashMap<>(
            client.getSessionProperties().getAllProperties());
        sessionProperties.put("$Roles",
            PropertyUtils.setToString(defaultRoles.forPrincipal(principal)));
        authenticationManager.authenticate(
            principal,
            credentials,
            sessionProperties,
            Collections.emptyMap(),
            new AuthenticationManager.Callback() {

                @Override
                public void allow(Map<String, String> result) {
                    ServerPropertyUtils.updateSessionProperties(
                        sessionProperties, result);
                    // The identity is changed before acceptance is reported, so whoever reacts to
                    // the accepted result sees the new identity.
                    client.changeIdentity(sessionProperties);
                    changePrincipalResult.accepted();
                }

                @Override
                public void deny() {
                    changePrincipalResult.rejected();
                }

            });
    }

}
