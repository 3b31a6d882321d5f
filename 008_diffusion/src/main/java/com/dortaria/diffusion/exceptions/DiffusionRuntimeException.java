/*
 * Gives the server's unchecked exceptions a common base type; each of the four constructors passes
 * its message and cause unchanged to RuntimeException.
 */
package com.dortaria.diffusion.exceptions;

/**
 * The base of unchecked exceptions thrown by the server.
 */
public class DiffusionRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DiffusionRuntimeException() {
        super();
    }

    public DiffusionRuntimeException(String message) {
        super(message);
    }

    public DiffusionRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public DiffusionRuntimeException(Throwable cause) {
        super(cause);
    }
}
