package com.dortaria.diffusion;

/**
 * Unchecked exception used by Diffusion.
 *
 *
 */
public class DiffusionRuntimeException extends RuntimeException {

    /**
     * Fixed serial version. Change it only when the serialized form must become incompatible.
     */
    private static final long serialVersionUID = -1075944051575146113L;

    /**
     * Creates a new exception given another exception.
     *
     * @param message the message to use
     * @param ex the wrapped throwable
     */
    public DiffusionRuntimeException(String message, Throwable ex) {
        super(message, ex);
    }


    /**
     * Creates a new exception with a message.
     *
     * @param message the message to use
     */
    public DiffusionRuntimeException(String message) {
        super(message);
    }
}
