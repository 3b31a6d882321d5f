package com.dortaria.diffusion.server.security.authorisation.enforcement;

import com.dortaria.diffusion.exceptions.DiffusionRuntimeException;

/**
 * Runtime exception thrown when an authorisation failure is detected.
 */
public final class AccessDeniedException extends DiffusionRuntimeException {

    /**
     * Keep this value unchanged so previously serialised instances still deserialise.
     */
    private static final long serialVersionUID = 8639401634392152047L;

    /**
     * Creates a new access denied exception with no detail message.
     */
    public AccessDeniedException() {
        super();
    }

    /**
     * Creates a new access denied exception with the given detail message.
     *
     * @param message detailed description of the exception.
     */
    public AccessDeniedException(String message) {
        super(message);
    }
}
