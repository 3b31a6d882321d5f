package com.dortaria.diffusion.rest;

import com.dortaria.diffusion.client.features.control.clients.ClientControl;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * The RestClientManager is responsible for maintaining a database of client
 * sessions (represented by RestClient objects) that have logged in to the
 * server. It is responsible for handling anonymous logins, login by Basic
 * Authentication, invalidate (logout) sessions, and return existing sessions.
 *
 */
public interface RestClientManager {

    /**
     * Create a new REST client session.
     *
     * @param userName         REST client user name.
     * @param password         REST client password.
     * @param remoteAddress    the remote address from which the request originated
     * @param sessionProperties session properties
     * @return the new REST client, when authenticated; failed with
     *         {@link com.dortaria.diffusion.client.session.AuthenticationException} if denied
     */
    CompletableFuture<RestClient> authenticate(
        String userName,
        String password,
        String remoteAddress,
        Map<String, String> sessionProperties);

    /**
     * Verifies that the supplied session token represents an active session
     *
     * @param sessionToken the session token string
     * @throws {@link IllegalArgumentException} if there is no active session
     * @throws {@link SessionClosedException} if a {@link ClientControl.CloseReason#CONTROL} close reason exists
     */
    void verify(String sessionToken);

    /**
     * Invalidate an existing REST client session. This removes the session from
     * the set of currently active sessions.
     *
     * @param sessionToken REST client session token string.
     * @throws IllegalArgumentException if there is no active session
     */
    void invalidate(String sessionToken);

    /**
     * Retrieve the existing REST client session.
     *
     * @param sessionToken REST client session token string.
     * @return the rest client
     */
    RestClient get(String sessionToken);

    /**
     * Close the allocated {@link RestClient}
     *
     * @param restClient the rest client
     * @param reason close reason
     */
    void closeRestClient(RestClient restClient, ClientControl.CloseReason reason);
}
