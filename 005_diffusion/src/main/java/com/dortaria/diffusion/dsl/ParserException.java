/*
 * Checked exception carrying the ParserErrors from a failed parse, with the errors' text included
 * in its message.
 */
package com.dortaria.diffusion.dsl;

import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.exceptions.CheckedDiffusionException;
import com.dortaria.diffusion.types.ErrorReportList;

import java.util.List;

public final class ParserException extends CheckedDiffusionException {
    private static final long serialVersionUID = -4014320618160277971L;

    private final ParserErrors theErrors;

    /**
     * The message is the given text, a space, then the errors' list form.
     */
    public ParserException(String message, ParserErrors errors) {
        super(message + " " + errors);
        theErrors = errors;
    }

    public ParserException(ParserErrors errors) {
        super(errors.toString());
        theErrors = errors;
    }

    /**
     * Wraps a lone message as one error at 0:0, so getErrors is not empty for this form either.
     */
    public ParserException(String message) {
        super(message);
        theErrors = new ParserErrors();
        theErrors.add(message);
    }

    public ParserErrors getParserErrors() {
        return theErrors;
    }

    /**
     * Each call returns a fresh copy of the reports.
     */
    public List<ErrorReport> getErrors() {
        return theErrors.asList();
    }

    public ErrorReportList getErrorList() {
        return new ErrorReportList(getErrors());
    }
}
