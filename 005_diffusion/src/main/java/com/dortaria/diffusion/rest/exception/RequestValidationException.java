package com.dortaria.diffusion.rest.exception;

import net.jcip.annotations.Immutable;

/**
 * An exception which is thrown when executing a REST service command request.
 * The request is invalid when it fails all validation checks.
 *
 */
@Immutable
public final class RequestValidationException extends RestServiceCallException {

    private static final long serialVersionUID = -3534664772532195670L;
    private final RestError restError;

    /**
     * Constructor. Create a RequestValidationException with specific
     * error reason.
     *
     * @param errorReason {@link RestError} object
     */
    public RequestValidationException(RestError errorReason) {
        // The message comes from the RestError itself, so a null argument fails here with a
        // NullPointerException before any field is set.
        super(errorReason.getMessage());
        this.restError = errorReason;
    }

    /**
     * Returns the error reason of the request validation.
     *
     * @return the {@link RestError} reason why the request was considered
     * invalid
     */
    public RestError getRestError() {
        // The same constant carries the HTTP status and error code for this failure.
        return restError;
    }
}
