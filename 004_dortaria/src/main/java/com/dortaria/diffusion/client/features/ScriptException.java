package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.types.ErrorReport;

import java.util.List;

/**
 * A script or specification could not be parsed or applied.
 */
public class ScriptException extends ErrorReportsException {

    private static final long serialVersionUID = 6621808714359521027L;

    /**
     * Constructor.
     *
     * @param message the exception details
     * @param reports the errors
     */
    public ScriptException(String message, List<ErrorReport> reports) {
        super(message, reports);
    }
}
