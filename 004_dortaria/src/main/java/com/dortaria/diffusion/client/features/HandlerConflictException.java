package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.session.SessionException;

/**
 * A handler is already registered where the new one was to go.
 */
public class HandlerConflictException extends SessionException {

    private static final long serialVersionUID = 18979109876400L;

    /**
     * Constructor.
     *
     * @param message the exception details
     */
    public HandlerConflictException(String message) {
        super(message);
    }
}
