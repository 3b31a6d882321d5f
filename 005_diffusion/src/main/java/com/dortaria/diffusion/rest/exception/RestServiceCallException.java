package com.dortaria.diffusion.rest.exception;

import com.dortaria.diffusion.exceptions.CheckedDiffusionException;

import net.jcip.annotations.Immutable;

/**
 * An exception which is thrown when processing a REST service command request.
 *
 */
@Immutable
public class RestServiceCallException extends CheckedDiffusionException {

    private static final long serialVersionUID = -8701537671108442066L;

    /**
     * Constructor.
     *
     * @param message {@link String} description of exception
     */
    RestServiceCallException(String message) {
        // The constructor is package-private, so instances and subclasses can only be created
        // inside this package.
        super(message);
    }
}
