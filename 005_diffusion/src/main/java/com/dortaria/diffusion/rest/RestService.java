package com.dortaria.diffusion.rest;

import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.rest.exception.RequestValidationException;
import com.dortaria.diffusion.rest.exception.RestError;

import java.util.concurrent.CompletableFuture;

/**
 * The REST service interface.
 */
public interface RestService {

    String BEARER_PREFIX = "Bearer ";
    int BEARER_PREFIX_LENGTH = BEARER_PREFIX.length();
    /**
     * The header is looked up by this exact lower-case key.
     */
    String AUTHORIZATION_HEADER = "authorization";

    /**
     * Fetches the appropriate service response considering the REST request.
     *
     * @param httpRequest REST request
     * @return future completing with the REST response
     */
    CompletableFuture<RestResponse> fetch(HTTPRequest httpRequest) throws RequestValidationException;

    /**
     * Retrieves the session token from the REST request headers
     * @param httpRequest REST request
     * @return the session token
     * @throws RequestValidationException If valid session token is not retrieved
     */
    default String validateSessionToken(HTTPRequest httpRequest) throws RequestValidationException {
        final String authValue = (String) httpRequest.getHeaders().get(AUTHORIZATION_HEADER);
        // The prefix match is case-sensitive and needs the trailing space. A missing header or
        // "bearer abc" gives INVALID_BEARER_TOKEN. "Bearer abc123" yields "abc123". A bare "Bearer
        // " gives INVALID_SESSION_TOKEN.
        if (authValue != null && authValue.startsWith(BEARER_PREFIX)) {
            final String sessionToken = authValue.substring(BEARER_PREFIX_LENGTH);
            if (sessionToken.isEmpty()) {
                throw new RequestValidationException(RestError.INVALID_SESSION_TOKEN);
            } else {
                return sessionToken;
            }
        }
        throw new RequestValidationException(RestError.INVALID_BEARER_TOKEN);
    }
}
