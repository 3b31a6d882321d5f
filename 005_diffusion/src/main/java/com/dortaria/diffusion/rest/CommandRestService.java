package com.dortaria.diffusion.rest;

import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.session.AuthenticationException;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.rest.exception.CommandRestServiceException;
import com.dortaria.diffusion.rest.exception.RequestValidationException;
import com.dortaria.diffusion.rest.exception.RestError;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A base class for all REST command services. It verifies the session token
 * of the request and handles the request in the context of the RestClient.
 *
 */
public abstract class CommandRestService<Q, R> implements RestService {
    /**
     * Every request is checked in the same order: the session token is verified, the client is
     * looked up, and the request is handled under that client's principal.
     */
    private static final Logger LOG = LoggerFactory.getLogger(CommandRestService.class);

    private final RestClientManager restClientManager;
    private final CommandService<Q, R, RestClient> commandService;

    /**
     * Constructor
     *
     * @param restClientManager
     * @param commandService
     */
    protected CommandRestService(
        RestClientManager restClientManager,
        CommandService<Q, R, RestClient> commandService) {

        this.restClientManager = restClientManager;
        this.commandService = commandService;
    }

    @Override
    public CompletableFuture<RestResponse> fetch(HTTPRequest httpRequest) throws RequestValidationException {
        // The guard skips the getURL call when trace logging is off.
        if (LOG.isTraceEnabled()) {
            LOG.trace("Serving HTTP request for {}", httpRequest.getURL());
        }

        // verifySessionToken throws for a token that does not verify, so get() is only reached
        // with a token that verify accepted.
        final String sessionToken = verifySessionToken(httpRequest);
        final RestClient restClient = restClientManager.get(sessionToken);

        // Use the principal for the duration of the command.
        try (CurrentPrincipal.RestoreAuthentication restoreAuthentication =
                 CurrentPrincipal.withAuthenticatedPrincipal(restClient)) {
            // The principal is restored when this block exits, which is when handleRequest returns
            // its future. Work that completes that future later does not run under this principal.
            return handleRequest(httpRequest, restClient);
        }
    }

    /**
     * Handle the HTTP Request in the context of the specified RestClient.
     *
     * @param httpRequest HTTP request
     * @param restClient  RestClient
     * @return Rest response
     */
    protected abstract CompletableFuture<RestResponse> handleRequest(HTTPRequest httpRequest, RestClient restClient)
        throws RequestValidationException;

    /**
     * Send a request to the {@link CommandService} and get a {@link CompletableFuture} containing the response
     *
     * @param request            the request
     * @param source             the source of the request
     * @param restServiceCallBack the {@link CommandService.ServiceCallback}
     * @return the response
     */
    protected final CompletableFuture<R> sendRequest(
        Q request,
        RestClient source,
        RestServiceCallBack<R> restServiceCallBack) {
        // The callback must be handed over before its future is returned. If the service responds
        // synchronously, the returned future is already complete.
        commandService.onRequest(source, request, restServiceCallBack);
        return restServiceCallBack.getResponse();
    }

    /**
     * Maps each verify failure to a specific REST error: AuthenticationException to
     * AUTHENTICATION_FAILED, IllegalArgumentException (no active session) to
     * UNKNOWN_SESSION_TOKEN, and SessionClosedException to SESSION_CLOSED_BY_CONTROL_CLIENT. Any
     * other exception propagates unchanged.
     */
    private String verifySessionToken(HTTPRequest httpRequest) throws RequestValidationException {
        final String sessionToken = validateSessionToken(httpRequest);

        try {
            restClientManager.verify(sessionToken);
            return sessionToken;
        } catch (AuthenticationException ex) {
            throw new RequestValidationException(RestError.AUTHENTICATION_FAILED);
        } catch (IllegalArgumentException ex) {
            throw new RequestValidationException(RestError.UNKNOWN_SESSION_TOKEN);
        } catch (SessionClosedException ex) {
            throw new RequestValidationException(RestError.SESSION_CLOSED_BY_CONTROL_CLIENT);
        }
    }

    /**
     * Call back for passing to CommandService. This will be called when the
     * command service has sent a response to a request (or to indicate that
     * the request has failed).
     */
    public static final class RestServiceCallBack<R> implements CommandService.ServiceCallback<R> {
        /**
         * A CompletableFuture completes only once, so the first respond or fail call wins and
         * later calls have no effect.
         */
        private final CompletableFuture<R> result = new CompletableFuture<>();

        @Override
        public void respond(R response) {
            result.complete(response);
        }

        public CompletableFuture<R> getResponse() {
            return result;
        }

        @Override
        public void fail(ErrorReason errorReason, String description) {
            // The ErrorRestResponse constructor recognises this wrapper and turns an ACCESS_DENIED
            // reason into the ACCESS_DENIED REST error.
            result.completeExceptionally(new CommandRestServiceException(errorReason, description));
        }
    }
}
