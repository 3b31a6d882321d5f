package com.dortaria.diffusion.comms.connection;

/**
 * A connection exception that cannot be retried.
 */
public class FatalConnectionException extends ConnectionException {
    /**
     * Keep this fixed so serialized instances stay compatible. Change it only when the serialized
     * form changes.
     */
    private static final long serialVersionUID = 4781750508822069055L;

    /**
     * Constructor.
     *
     * @param message associated message
     */
    public FatalConnectionException(String message) {
        super(message);
    }
}
