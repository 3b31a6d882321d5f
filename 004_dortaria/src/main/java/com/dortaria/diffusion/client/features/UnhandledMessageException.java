package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.session.SessionException;

/**
 * A message sent to a session or path was not handled.
 */
public class UnhandledMessageException extends SessionException {

    private static final long serialVersionUID = 15323022539462L;

    /**
     * Constructor.
     *
     * @param message the exception details
     */
    public UnhandledMessageException(String message) {
        super(message);
    }
}
