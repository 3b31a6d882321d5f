package com.dortaria.diffusion;

/**
 * Subclass of exception, used by Diffusion library methods.
 *
 *
 */
public class DiffusionException extends Exception {

    /**
     * Fixed serial version. Change it only when the serialized form must become incompatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates and initializes with a message.
     *
     * @param message the description of the error
     */
    public DiffusionException(String message) {
        super(message);
    }

    /**
     * Creates and initializes with a message and throwable.
     *
     * @param message the description of the error
     * @param ex the thrown error.
     */
    public DiffusionException(String message, Throwable ex) {
        super(message, ex);
    }
}
