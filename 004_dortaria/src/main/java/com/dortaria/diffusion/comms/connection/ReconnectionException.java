package com.dortaria.diffusion.comms.connection;

/**
 * A reconnection exception.
 *
 */
public final class ReconnectionException extends ConnectionException {

    /**
     * Exception version.
     */
    private static final long serialVersionUID = -3603654584693299299L;

    /**
     * Constructor. Requires a message describing the error.
     *
     * @param message The exception message.
     */
    public ReconnectionException(String message) {
        // Only a message is carried; there is no constructor taking a cause.
        super(message);
    }
}
