package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.session.SessionException;

/**
 * The update stream is no longer valid.
 */
public class InvalidUpdateStreamException extends SessionException {

    private static final long serialVersionUID = 30012206660455L;

    /**
     * Constructor.
     *
     * @param message the exception details
     */
    public InvalidUpdateStreamException(String message) {
        super(message);
    }

    /**
     * Constructor.
     *
     * @param cause the failure that made the stream invalid
     */
    public InvalidUpdateStreamException(Throwable cause) {
        super(cause);
    }
}
