package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.session.SessionException;

/**
 * The session named by the operation does not exist.
 */
public class NoSuchSessionException extends SessionException {

    private static final long serialVersionUID = 4381049290055L;

    /**
     * Constructor.
     *
     * @param message the exception details
     */
    public NoSuchSessionException(String message) {
        super(message);
    }
}
