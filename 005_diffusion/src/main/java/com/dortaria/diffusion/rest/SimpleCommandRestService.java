package com.dortaria.diffusion.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.rest.exception.RequestValidationException;

import java.util.concurrent.CompletableFuture;

/**
 * This abstract class extends the {@code CommandRestService} REST service and enables adding simple
 * request-response commands to single URL.
 *
 * @param <Q> The request type
 * @param <R> The response type
 *
 */
public abstract class SimpleCommandRestService<Q, R> extends CommandRestService<Q, R> {

    private final ObjectMapper objectMapper;

    protected SimpleCommandRestService(
        RestClientManager restClientManager,
        ObjectMapper objectMapper,
        CommandService<Q, R, RestClient> commandService) {
        super(restClientManager, commandService);
        this.objectMapper = objectMapper;
    }

    /**
     * Final so that every simple command follows the same order: pick the handler by path, parse
     * the request, send it, then convert the reply. If getRequest throws, no command is sent.
     */
    @Override
    public final CompletableFuture<RestResponse> handleRequest(HTTPRequest httpRequest, RestClient restClient)
        throws RequestValidationException {
        final RequestResponseHandler<Q, R> requestResponseHandler = getRequestResponseHandler(httpRequest.getPath());
        final Q request = requestResponseHandler.getRequest(httpRequest, objectMapper);

        return sendRequest(request, restClient, new RestServiceCallBack<>()).thenApply(response -> {
            try {
                return new RestResponse.ValidRestResponse(
                    requestResponseHandler.convertToJsonString(httpRequest, response, objectMapper));
            } catch (JsonProcessingException ex) {
                // Wrapping the checked exception makes the returned future complete exceptionally.
                // RestServiceHandler then writes an error response instead of a body.
                throw new IllegalStateException(ex);
            }
        });
    }

    /**
     * Retrieves the {@code RequestResponseHandler} for a simple URL request
     *
     * @param path URL
     * @return     RequestResponseHandler
     */
    protected abstract RequestResponseHandler<Q, R> getRequestResponseHandler(String path);
}
