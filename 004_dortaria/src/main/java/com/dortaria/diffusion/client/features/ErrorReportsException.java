package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.session.SessionException;
import com.dortaria.diffusion.client.types.ErrorReport;

import java.util.List;

/**
 * An operation failed with a list of errors.
 */
public class ErrorReportsException extends SessionException {

    private static final long serialVersionUID = 3405213097543256818L;

    private final List<ErrorReport> theReports;

    /**
     * Constructor.
     *
     * @param message the exception details
     * @param reports the errors
     */
    public ErrorReportsException(String message, List<ErrorReport> reports) {
        super(message + ": " + reports);
        theReports = reports;
    }

    /**
     * @return the errors
     */
    public List<ErrorReport> getReports() {
        return theReports;
    }
}
