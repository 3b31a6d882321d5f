package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.session.SessionException;

/**
 * The operation failed because the cluster could not route it.
 */
public class ClusterRoutingException extends SessionException {

    private static final long serialVersionUID = 5916793971873L;

    /**
     * Constructor.
     *
     * @param message the exception details
     */
    public ClusterRoutingException(String message) {
        super(message);
    }

    /**
     * Constructor.
     *
     * @param message the exception details
     * @param cause the cause
     */
    public ClusterRoutingException(String message, Throwable cause) {
        super(message, cause);
    }
}
