package com.dortaria.diffusion.server.security.persistence.store;

import com.dortaria.diffusion.exceptions.DiffusionRuntimeException;

import net.jcip.annotations.Immutable;

/**
 * Exception thrown when a store file cannot be read or written.
 */
@Immutable
public final class StoreException extends DiffusionRuntimeException {
    private static final long serialVersionUID = 3216417455462150531L;

    /**
     * Constructor.
     * @param message Error message
     */
    public StoreException(String message) {
        super(message);
    }

    /**
     * Constructor.
     * @param message Error message
     * @param cause Cause
     */
    public StoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
