package com.dortaria.diffusion.statistics.metriccollectors.service;

/**
 * Thrown when the definition of a metric collector is not valid. The cause
 * is the reason.
 */
public final class InvalidCollectorException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param cause the reason the collector is not valid
     */
    public InvalidCollectorException(Throwable cause) {
        super(cause);
    }
}
