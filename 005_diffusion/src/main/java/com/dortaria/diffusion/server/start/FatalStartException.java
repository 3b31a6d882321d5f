package com.dortaria.diffusion.server.start;

import com.dortaria.diffusion.exceptions.DiffusionRuntimeException;

/**
 * An exception thrown during start-up which should stop the server.
 */
public class FatalStartException extends DiffusionRuntimeException {

    /**
     * Unchecked, so start-up code can throw it without declaring it; the cause is kept.
     */
    public FatalStartException(String message, Throwable e) {
        super(message, e);
    }

    public FatalStartException(String msg) {
        super(msg);
    }
}
