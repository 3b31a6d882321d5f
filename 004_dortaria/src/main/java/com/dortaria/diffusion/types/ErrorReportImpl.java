package com.dortaria.diffusion.types;

import com.dortaria.diffusion.client.types.ErrorReport;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * An {@link ErrorReport}.
 */
@Immutable
public final class ErrorReportImpl implements ErrorReport {

    private static final long serialVersionUID = 2893125380357386470L;

    private final String theMessage;
    private final int theLine;
    private final int theColumn;

    /**
     * Constructor for an error with no location: line and column are 0.
     *
     * @param message the error message
     */
    public ErrorReportImpl(String message) {
        this(message, 0, 0);
    }

    /**
     * Constructor.
     *
     * @param message the error message
     * @param line the line of the error
     * @param column the column of the error
     */
    public ErrorReportImpl(String message, int line, int column) {
        theMessage = message;
        theLine = line;
        theColumn = column;
    }

    @Override
    public String getMessage() {
        return theMessage;
    }

    @Override
    public int getLine() {
        return theLine;
    }

    @Override
    public int getColumn() {
        return theColumn;
    }

    @Override
    public int hashCode() {
        return Objects.hash(theMessage, theLine, theColumn);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final ErrorReportImpl other = (ErrorReportImpl) obj;
        return Objects.equals(theMessage, other.theMessage) &&
            theLine == other.theLine &&
            theColumn == other.theColumn;
    }

    @Override
    public String toString() {
        return "[" + theLine + ":" + theColumn + "] " + theMessage;
    }
}
