package com.dortaria.diffusion.client.session;

/**
 * The session could not be established for a reason that may pass: trying again later may succeed.
 */
public class SessionEstablishmentTransientException extends SessionEstablishmentException {

    private static final long serialVersionUID = 7916534201286512964L;

    /**
     * Constructor.
     *
     * @param message the exception details
     */
    public SessionEstablishmentTransientException(String message) {
        super(message, null);
    }

    /**
     * Constructor.
     *
     * @param cause the cause, such as a failure of the transport
     */
    public SessionEstablishmentTransientException(Throwable cause) {
        super(cause);
    }
}
