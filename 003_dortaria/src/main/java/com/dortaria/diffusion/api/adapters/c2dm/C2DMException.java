package com.dortaria.diffusion.api.adapters.c2dm;

import com.dortaria.diffusion.api.APIException;

/**
 * C2DM exceptions.
 */
@Deprecated
public class C2DMException extends APIException {
    /**
     * Keep this value fixed so serialized instances stay compatible across builds.
     */
    private static final long serialVersionUID = 8698474169184265309L;

    /**
     * Constructor with message.
     *
     * @param message
     *            The exception message.
     */
    public C2DMException(String message) {
        super(message);
    }

    /**
     * Constructor with message and nested cause.
     *
     * @param message
     *            The exception message.
     * @param cause
     *            The nested cause.
     */
    public C2DMException(String message, Throwable cause) {
        // The cause is kept so callers can see the underlying failure.
        super(message, cause);
    }
}
