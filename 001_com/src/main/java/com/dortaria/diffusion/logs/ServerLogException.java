package com.dortaria.diffusion.logs;

import com.dortaria.diffusion.exceptions.DiffusionException;

/**
 * Checked Exception that is thrown when there is a problem setting up or
 * changing log settings
 */
public class ServerLogException extends DiffusionException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     * 
     * @param theMsg - description of exception
     * @param ex - wrapped exception
     */
    public ServerLogException(String theMsg, Throwable ex) {
        // The log provider logs getMessage() and getCause() separately, so the message should
        // state the failure on its own.
        super(theMsg, ex);
    }
}
