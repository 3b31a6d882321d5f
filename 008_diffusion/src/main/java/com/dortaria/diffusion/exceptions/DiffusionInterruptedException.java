package com.dortaria.diffusion.exceptions;

/**
 * Unchecked exception thrown when a thread is interrupted while waiting.
 */
public class DiffusionInterruptedException extends DiffusionRuntimeException {

    private static final long serialVersionUID = 1L;

    public DiffusionInterruptedException() {
        super("Interrupted");
    }

    /**
     * @param cause the interruption
     */
    public DiffusionInterruptedException(InterruptedException cause) {
        super(cause);
    }
}
