/*
 * Checked exception raised when a topic view specification cannot be parsed; it holds the parser's
 * error reports.
 */
package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.exceptions.CheckedDiffusionException;

import java.util.List;

/**
 * Unable to parse topic view specification.
 *
 */
public final class ParseTopicViewException extends CheckedDiffusionException {
    private static final long serialVersionUID = -1318903463283437087L;
    private final List<ErrorReport> theErrors;

    /**
     * Constructor.
     *
     * @param errors error reports
     */
    public ParseTopicViewException(List<ErrorReport> errors) {
        // The reports' toString is appended to the message, so a null list shows as the text null
        // there; the list itself is stored uncopied.
        super("Unable to parse topic view specification: " + errors);
        theErrors = errors;
    }

    /**
     * @return error reports
     */
    public List<ErrorReport> getErrors() {
        return theErrors;
    }
}
