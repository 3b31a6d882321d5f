package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.clients.ClientSession;

/**
 * Perform some validation checks when a client attempts to change credentials.
 */
interface ChangePrincipalValidator {

    /**
     * Validate a request to change the principal for a client.
     *
     * @param result for reporting a positive or negative outcome.
     * @param sessionId the client to change the principal of.
     * @param principal  to use.
     * @param credentials to use.
     */
    void validateChangePrincipal(
        ClientSession.ChangePrincipalResult result,
        ClientPackageInterface sessionId,
        String principal,
        Credentials credentials
    );

}
