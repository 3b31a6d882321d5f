package com.dortaria.diffusion.server.security.persistence.store;

import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.exceptions.CheckedDiffusionException;
import com.dortaria.diffusion.types.ErrorReportImpl;

import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Exception thrown when there is a problem updating the store.
 *
 */
@Immutable
public final class UpdateStoreException extends CheckedDiffusionException {
    private static final long serialVersionUID = -758580175726670005L;
    private final List<ErrorReport> theErrors;

    /**
     * Constructor.
     * @param errors The errors
     */
    public UpdateStoreException(List<ErrorReport> errors) {
        super("Error applying store updates");
        // The list is stored as given.
        this.theErrors = errors;
    }

    /**
     * Constructor.
     * @param message Outer error message
     * @param cause Cause
     */
    public UpdateStoreException(String message, Throwable cause) {
        super(message, cause);
        // A single report carries the message, so getErrors is never empty for this constructor.
        this.theErrors = Collections.singletonList(new ErrorReportImpl(message));
    }

    /**
     * Gets the list of errors which caused this exception.
     * @return The list of errors
     */
    public List<ErrorReport> getErrors() {
        return theErrors;
    }

    @Override
    public String getMessage() {
        // The message is the header plus one line per error, e.g. two errors give three lines.
        final StringBuilder sb = new StringBuilder(super.getMessage());
        for (final ErrorReport error : theErrors) {
            sb.append('\n');
            sb.append(error.toString());
        }
        return sb.toString();
    }
}
