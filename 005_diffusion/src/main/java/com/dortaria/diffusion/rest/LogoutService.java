package com.dortaria.diffusion.rest;

import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.http.HTTPMethod;
import com.dortaria.diffusion.rest.exception.RequestValidationException;
import com.dortaria.diffusion.rest.exception.RestError;
import com.dortaria.diffusion.rest.gateway.GatewayHTTPRequestValidator;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

/**
 * A REST service to implement the logout of the Diffusion server. This is
 * invoked with an empty DELETE request. The REST service removes the RestClient
 * from the Diffusion server.
 *
 */
@ThreadSafe
public final class LogoutService implements RestService {
    private final RestClientManager restClientManager;

    /**
     * Constructor
     *
     * @param restClientManager RestClientManager
     */
    public LogoutService(RestClientManager restClientManager) {
        this.restClientManager = restClientManager;
    }

    @Override
    public CompletableFuture<RestResponse> fetch(HTTPRequest httpRequest) throws RequestValidationException {
        // validate the request
        GatewayHTTPRequestValidator.validateHttpMethod(httpRequest, HTTPMethod.DELETE);

        final String sessionToken = validateSessionToken(httpRequest);

        try {
            // On success the body is empty. An unknown token is reported as an error response
            // rather than thrown.
            restClientManager.invalidate(sessionToken);
            return CompletableFuture.completedFuture(new RestResponse.ValidRestResponse(""));
        } catch (IllegalArgumentException ex) {
            return CompletableFuture.completedFuture(new ErrorRestResponse(RestError.UNKNOWN_SESSION_TOKEN));
        }
    }
}
