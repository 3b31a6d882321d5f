package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.session.SessionException;

/**
 * An update stream buffered more updates than its limit allows.
 */
public class UpdateStreamBufferException extends SessionException {

    private static final long serialVersionUID = 6267819199320L;

    /**
     * Constructor.
     *
     * @param message the exception details
     */
    public UpdateStreamBufferException(String message) {
        super(message);
    }
}
