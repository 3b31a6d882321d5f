package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.session.SessionException;

/**
 * The request was rejected by the session or server that received it.
 */
public class RejectedRequestException extends SessionException {

    private static final long serialVersionUID = 21315334132430L;

    /**
     * Constructor.
     *
     * @param message the exception details
     */
    public RejectedRequestException(String message) {
        super(message);
    }
}
