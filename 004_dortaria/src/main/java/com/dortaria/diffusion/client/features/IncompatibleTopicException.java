package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.session.SessionException;

/**
 * The operation is not compatible with the topic it names.
 */
public class IncompatibleTopicException extends SessionException {

    private static final long serialVersionUID = 26137069564513L;

    /**
     * Constructor.
     *
     * @param message the exception details
     */
    public IncompatibleTopicException(String message) {
        super(message);
    }
}
