/*
 * Checked exception raised when a topic removal policy specification cannot be parsed; it carries
 * the parser's error reports.
 */
package com.dortaria.diffusion.topics.removal.dsl;

import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.exceptions.CheckedDiffusionException;

import java.util.List;

/**
 * Unable to parse topic removal policy specification.
 *
 */
public final class TopicRemovalPolicyParseException extends CheckedDiffusionException {

    private static final long serialVersionUID = -4494610359630691109L;

    private final List<ErrorReport> theErrors;

    /**
     * Constructor.
     *
     * @param errors error reports
     */
    public TopicRemovalPolicyParseException(List<ErrorReport> errors) {
        super("Unable to parse topic removal policy");
        // The list is kept as given, not copied, so getErrors returns the same reference; the
        // message is fixed text and does not include the reports.
        this.theErrors = errors;
    }

    /**
     * @return error reports
     */
    public List<ErrorReport> getErrors() {
        return theErrors;
    }
}
