package com.dortaria.diffusion.client.security.authentication;

import com.dortaria.diffusion.client.types.Credentials;

import java.util.concurrent.CompletableFuture;

/**
 * A credentials provider provides credentials on demand.
 */
public interface CredentialsProvider {

    /**
     * Request credentials.
     *
     * @param request information about the request.
     * @return a future that will be completed with credentials.
     */
    CompletableFuture<Credentials> requestCredentials(String request);

}
