package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.utils.chain.ChainBuilder;

/**
 * Interface for validating a change principal attempt.
 */
public interface ChangePrincipalValidator {

    /**
     * Validate the change principal attempt.
     *
     * @param next next link of chain
     * @param result the callback to notify with the result
     * @param client the client that is changing principal
     * @param principal the new principal
     * @param credentials the credentials for the new principal
     */
    void validateChangePrincipal(
        @ChainBuilder.ExplicitChain ChangePrincipalValidator next,
        ClientSession.ChangePrincipalResult result,
        ClientPackageInterface client,
        String principal,
        Credentials credentials);
}
