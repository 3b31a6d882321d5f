package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.exceptions.CheckedDiffusionException;

/**
 * Thrown when a reverse connection cannot be established.
 *
 */
public final class ReverseConnectionException extends CheckedDiffusionException {
    /**
     * Fixed so that serialised instances stay compatible as long as the class shape is unchanged.
     */
    private static final long serialVersionUID = 7289450499039211159L;

    /**
     * Constructor.
     *
     * @param message the message.
     * @param cause the cause.
     */
    public ReverseConnectionException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructor.
     *
     * @param message the message.
     */
    public ReverseConnectionException(String message) {
        super(message);
    }
}
