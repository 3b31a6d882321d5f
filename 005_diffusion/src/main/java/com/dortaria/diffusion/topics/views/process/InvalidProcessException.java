package com.dortaria.diffusion.topics.views.process;

import com.dortaria.diffusion.exceptions.CheckedDiffusionException;

/**
 * A topic view process, or one of its conditions or operations, is invalid.
 *
 */
public final class InvalidProcessException extends CheckedDiffusionException {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param message the reason the process is invalid
     */
    public InvalidProcessException(String message) {
        super(message);
    }

    /**
     * Constructor.
     *
     * @param message the reason the process is invalid
     * @param cause the cause
     */
    public InvalidProcessException(String message, Throwable cause) {
        super(message, cause);
    }
}
