package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.client.types.Credentials;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Validate reauthentication requests and update sessions.
 *
 */
interface Reauthenticator {

    /**
     * Validate and apply a reauthentication request.
     *
     * @param client The client session.
     * @param username The username.
     * @param credentials The credentials.
     * @param proposedProperties The proposed properties.
     *
     * @return Result of authentication.
     */
    CompletableFuture<Boolean> validateReauthenticate(
            ClientPackageInterface client,
            String username,
            Credentials credentials,
            Map<String, String> proposedProperties);

}
