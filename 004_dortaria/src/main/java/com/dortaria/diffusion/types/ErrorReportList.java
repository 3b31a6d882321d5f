package com.dortaria.diffusion.types;

import com.dortaria.diffusion.client.types.ErrorReport;

import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * A list of {@link ErrorReport}s, the result of an operation that can report errors.
 */
@Immutable
public final class ErrorReportList {

    /**
     * The result with no errors.
     */
    public static final ErrorReportList SUCCESS =
        new ErrorReportList(Collections.<ErrorReport> emptyList());

    private final List<ErrorReport> theErrors;

    /**
     * Constructor.
     *
     * @param errors the errors, empty if none
     */
    public ErrorReportList(List<ErrorReport> errors) {
        theErrors = Collections.unmodifiableList(errors);
    }

    /**
     * @return the errors, empty if none
     */
    public List<ErrorReport> getErrors() {
        return theErrors;
    }

    @Override
    public int hashCode() {
        return theErrors.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return theErrors.equals(((ErrorReportList) obj).theErrors);
    }

    @Override
    public String toString() {
        return theErrors.toString();
    }
}
