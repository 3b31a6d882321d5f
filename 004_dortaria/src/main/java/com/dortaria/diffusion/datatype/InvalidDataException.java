package com.dortaria.diffusion.datatype;

/**
 * Thrown when bytes or a value are not valid for a data type.
 */
public class InvalidDataException extends RuntimeException {

    private static final long serialVersionUID = -6432915389573208311L;

    /**
     * Constructor.
     *
     * @param message the message
     */
    public InvalidDataException(String message) {
        super(message);
    }

    /**
     * Constructor.
     *
     * @param cause the cause
     */
    public InvalidDataException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructor.
     *
     * @param message the message
     * @param cause the cause
     */
    public InvalidDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
