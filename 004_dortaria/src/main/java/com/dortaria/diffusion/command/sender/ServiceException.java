package com.dortaria.diffusion.command.sender;

import com.dortaria.diffusion.exceptions.UncheckedDiffusionException;

/**
 * Base class for exceptions caused by a service call.
 *
 */
public class ServiceException
    extends UncheckedDiffusionException {

    /**
     * Constructor.
     */
    protected ServiceException() {
        // Lets subclasses such as CancelledServiceRequestException be created with no message or
        // cause.
        super();
    }

    /**
     * Constructor.
     *
     * @param message
     * @param cause
     */
    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }

}
