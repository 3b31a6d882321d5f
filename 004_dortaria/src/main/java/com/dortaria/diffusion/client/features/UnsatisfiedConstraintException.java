package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.session.SessionException;

/**
 * The update constraint was not satisfied.
 */
public class UnsatisfiedConstraintException extends SessionException {

    private static final long serialVersionUID = 4325425362293L;

    /**
     * Constructor.
     *
     * @param message the exception details
     */
    public UnsatisfiedConstraintException(String message) {
        super(message);
    }
}
