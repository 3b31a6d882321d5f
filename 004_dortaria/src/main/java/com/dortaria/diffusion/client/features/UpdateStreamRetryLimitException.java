package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.session.SessionException;

/**
 * An update stream could not recover within its retry strategy.
 */
public class UpdateStreamRetryLimitException extends SessionException {

    private static final long serialVersionUID = 3219066275874L;

    /**
     * Constructor.
     *
     * @param message the exception details
     */
    public UpdateStreamRetryLimitException(String message) {
        super(message);
    }
}
