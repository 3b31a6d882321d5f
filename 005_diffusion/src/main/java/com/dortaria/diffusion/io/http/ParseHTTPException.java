package com.dortaria.diffusion.io.http;

import java.io.IOException;

/**
 * Thrown when HTTP content cannot be parsed.
 */
public class ParseHTTPException extends IOException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param message the detail message
     */
    public ParseHTTPException(String message) {
        super(message);
    }

    /**
     * Constructor.
     *
     * @param message the detail message
     * @param cause the cause
     */
    public ParseHTTPException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Create an exception that is logged with its message alone: the fault lies
     * in the received data, so the stack trace is left empty.
     *
     * @param message the detail message
     * @return the exception
     */
    public static ParseHTTPException logWithoutStackTrace(String message) {
        final ParseHTTPException exception = new ParseHTTPException(message);
        exception.setStackTrace(new StackTraceElement[0]);
        return exception;
    }
}
