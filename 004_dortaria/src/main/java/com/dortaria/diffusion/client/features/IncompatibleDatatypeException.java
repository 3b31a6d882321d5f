package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.session.SessionException;

/**
 * A value cannot be read or written as the data type asked for.
 */
public class IncompatibleDatatypeException extends SessionException {

    private static final long serialVersionUID = 25562707078092L;

    /**
     * Constructor.
     *
     * @param message the exception details
     */
    public IncompatibleDatatypeException(String message) {
        super(message);
    }
}
