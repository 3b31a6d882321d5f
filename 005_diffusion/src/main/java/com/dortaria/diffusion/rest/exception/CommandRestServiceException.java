package com.dortaria.diffusion.rest.exception;

import com.dortaria.diffusion.client.callbacks.ErrorReason;

import net.jcip.annotations.Immutable;

/**
 * An exception which is thrown when executing a REST service command request.
 * The exception is thrown if the error occurs during processing the REST
 * service command on the Diffusion server.
 *
 */
@Immutable
public final class CommandRestServiceException extends RestServiceCallException {

    private static final long serialVersionUID = 3360231814796113981L;

    /**
     * The reason is kept apart from the message text, so callers can branch on it without parsing
     * the description.
     */
    private final ErrorReason errorReason;

    /**
     * Constructor.
     *
     * @param errorReason {@link ErrorReason} object
     * @param description {@link String} description of the error
     */
    public CommandRestServiceException(ErrorReason errorReason, String description) {
        // The description becomes the exception message; errorReason is stored as given, with no
        // null check.
        super(description);
        this.errorReason = errorReason;
    }

    /**
     * Returns the {@link ErrorReason} of the command error.
     *
     * @return the {@link ErrorReason} of the command error
     */
    public ErrorReason getErrorReason() {
        return errorReason;
    }
}
