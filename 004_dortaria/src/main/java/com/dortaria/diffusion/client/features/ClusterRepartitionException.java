package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.session.SessionException;

/**
 * The operation failed because the cluster was repartitioning.
 */
public class ClusterRepartitionException extends SessionException {

    private static final long serialVersionUID = 1339251986608L;

    /**
     * Constructor.
     */
    public ClusterRepartitionException() {
        super();
    }

    /**
     * Constructor.
     *
     * @param message the exception details
     */
    public ClusterRepartitionException(String message) {
        super(message);
    }

    /**
     * Constructor.
     *
     * @param message the exception details
     * @param cause the cause
     */
    public ClusterRepartitionException(String message, Throwable cause) {
        super(message, cause);
    }
}
