package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.types.ErrorReport;

import java.util.List;

/**
 * A session filter could not be parsed.
 */
public class InvalidFilterException extends ErrorReportsException {

    private static final long serialVersionUID = -2043759810232937705L;

    /**
     * Constructor.
     *
     * @param message the exception details
     * @param reports the errors
     */
    public InvalidFilterException(String message, List<ErrorReport> reports) {
        super(message, reports);
    }
}
