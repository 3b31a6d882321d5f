package com.dortaria.diffusion.conversation;

import com.dortaria.diffusion.exceptions.UncheckedDiffusionException;

/**
 * Thrown when a registered handler throws a run-time exception. The
 * cause is the unexpected run-time exception.
 *
 */
public final class RegisteredHandlerException
    extends UncheckedDiffusionException {

    /**
     * A fixed serialVersionUID keeps the serialised form stable across recompiles.
     */
    private static final long serialVersionUID = 1746609134145186499L;

    /**
     * Constructor.
     * @param cause {@link Throwable}
     */
    public RegisteredHandlerException(Throwable cause) {
        // No message of its own. The failing handler's exception is kept as the cause.
        super(cause);
    }

}
