package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.session.SessionException;

/**
 * The topic named by the operation does not exist.
 */
public class NoSuchTopicException extends SessionException {

    private static final long serialVersionUID = 12131575936368L;

    /**
     * Constructor.
     *
     * @param message the exception details
     */
    public NoSuchTopicException(String message) {
        super(message);
    }
}
