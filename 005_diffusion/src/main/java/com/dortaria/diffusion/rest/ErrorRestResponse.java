package com.dortaria.diffusion.rest;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.rest.exception.CommandRestServiceException;
import com.dortaria.diffusion.rest.exception.RestError;

import java.util.concurrent.CompletionException;

import net.jcip.annotations.Immutable;

/**
 * A rest response indicating that an error occurred in processing an HTTP
 * request. Serialized to JSON when returned to the HTTP client.
 *
 */
@Immutable
public final class ErrorRestResponse implements RestResponse {
    private static final I18nLogger LOG = I18nLogger.getLogger(ErrorRestResponse.class);

    private final String errorCode;
    /**
     * The response text is serialised under the JSON name "message".
     */
    @JsonProperty("message")
    private final String response;

    /**
     * The status code is excluded from the JSON body and is used only as the HTTP status.
     */
    @JsonIgnore
    private final int statusCode;

    /**
     * Constructor
     *
     * @param restError Rest error
     */
    public ErrorRestResponse(RestError restError) {
        errorCode = restError.getErrorCode();
        response = restError.getMessage();
        statusCode = restError.getStatusCode();
    }

    /**
     * Constructor. Called in the context of exceptionally completed {@link java.util.concurrent.CompletableFuture}s.
     *
     * @param ex exception whilst processing request
     */
    public ErrorRestResponse(Throwable ex) {
        // Only a CompletionException is unwrapped. A CommandRestServiceException passed in
        // directly takes the generic branch below.
        Throwable cause = ex;
        if (ex instanceof CompletionException) {
            cause = ex.getCause();
            if (cause instanceof CommandRestServiceException) {
                final ErrorReason errorReason = ((CommandRestServiceException) cause).getErrorReason();
                if (ErrorReason.ACCESS_DENIED.equals(errorReason)) {
                    errorCode = RestError.ACCESS_DENIED.getErrorCode();
                    response = RestError.ACCESS_DENIED.getMessage();
                    statusCode = RestError.ACCESS_DENIED.getStatusCode();
                    // Access denied is an expected outcome, so it returns here without logging.
                    return;
                }
            }
        }

        // Every other failure is logged, and the cause's message is appended after ". " to the
        // generic message. A cause with no message gives text ending in ". null".
        LOG.error("REST_RESPONSE_ERROR", cause);
        this.response = RestError.GENERIC_ERROR.getMessage() + ". " + cause.getMessage();
        this.errorCode = RestError.GENERIC_ERROR.getErrorCode();
        this.statusCode = RestError.GENERIC_ERROR.getStatusCode();
    }

    @Override
    public String getResponse() {
        return response;
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Get the error code.
     *
     * @return error code
     */
    public String getErrorCode() {
        return errorCode;
    }
}
