package com.dortaria.diffusion.clients.properties;

import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.exceptions.CheckedDiffusionException;

import java.util.List;

/**
 * Thrown when query parsing fails.
 */
public final class ParseQueryException extends CheckedDiffusionException {

    private static final long serialVersionUID = -447944287454870411L;

    private final List<ErrorReport> theErrors;

    /**
     * Constructor.
     *
     * @param errors errors from parsing
     */
    public ParseQueryException(List<ErrorReport> errors) {
        super("Unable to parse query");
        // The list is stored as passed, not copied. Later changes by the caller show through
        // getErrors().
        theErrors = errors;
    }

    /**
     * Get the errors causing this exception.
     *
     * @return the errors.
     */
    public List<ErrorReport> getErrors() {
        return theErrors;
    }

}
