/*
 * Routes each HTTP request to a RestService that the subclass picks by path, and writes the result
 * as a JSON-typed, no-cache HTTP response. An unknown path yields a REST_ENDPOINT_NOT_FOUND error
 * response. A RequestValidationException thrown by fetch becomes an error response carrying its
 * RestError, and a future that fails becomes an ErrorRestResponse built from the throwable. Error
 * responses are serialized with Jackson, while valid ones are written as their plain body string.
 */
package com.dortaria.diffusion.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.api.webserver.HTTPResponse;
import com.dortaria.diffusion.api.webserver.HTTPServiceDetails;
import com.dortaria.diffusion.api.webserver.HTTPServiceHandler;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.rest.exception.RequestValidationException;
import com.dortaria.diffusion.rest.exception.RestError;
import com.dortaria.diffusion.utils.CharsetUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.concurrent.CompletableFuture;

/**
 * Java implementation of a {@link HTTPServiceHandler} which will be used to register a REST end point.
 */
public abstract class RestServiceHandler implements HTTPServiceHandler {

    private static final I18nLogger LOG =
        I18nLogger.getLogger(RestServiceHandler.class);
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private static final String DEFAULT_CONTENT_TYPE = "application/json";

    @Override
    public final void setServiceDetails(HTTPServiceDetails serviceDetails) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Service properties are : {}", serviceDetails.getProperties());
        }
    }

    @Override
    public final void handleHTTPRequest(HTTPRequest request) {
        final RestService restService = getRestService(request.getPath());
        if (restService == null) {
            respond(request, new ErrorRestResponse(RestError.REST_ENDPOINT_NOT_FOUND));
            return;
        }

        // respond runs on whichever thread completes the service's future, so it may run after
        // this method has returned.
        getResponse(request, restService)
            .whenComplete((restResponse, ex) -> respond(request, ex == null ? restResponse : new ErrorRestResponse(ex))
        );
    }

    protected abstract RestService getRestService(String path);

    private void respond(HTTPRequest request, RestResponse restResponse) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final HTTPResponse response = new HTTPResponse();

        response.setMimeType(DEFAULT_CONTENT_TYPE);
        response.setNoCache();

        try {
            // The writer is closed before toByteArray so its buffered characters reach out;
            // without that, the body could be cut short.
            try (Writer writer = new OutputStreamWriter(out, CharsetUtils.UTF8)) {
                response.setResponseCode(restResponse.getStatusCode());
                if (restResponse instanceof ErrorRestResponse) {
                    writer.write(OBJECT_MAPPER.writeValueAsString(restResponse));
                } else {
                    writer.write(restResponse.getResponse());
                }
            }
            response.setBody(out.toByteArray());

            request.writeResponse(response.generateResponseBuffer());
        } catch (IOException | APIException ioe) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("REST_SERVICE_CALL_ERROR", request.getPath(), ioe);
            }
            // If encoding or writing fails, the connection is closed instead of sending a partial
            // response.
            request.close();
        }
    }

    private CompletableFuture<RestResponse> getResponse(HTTPRequest request, RestService restService) {
        try {
            return restService.fetch(request);
        } catch (RequestValidationException ex) {
            // A synchronous validation failure is turned into an already completed future, so
            // handleHTTPRequest handles every outcome through one path.
            return CompletableFuture.completedFuture(new ErrorRestResponse(ex.getRestError()));
        }
    }
}
