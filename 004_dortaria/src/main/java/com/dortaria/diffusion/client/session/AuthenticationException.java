package com.dortaria.diffusion.client.session;

/**
 * The session could not be established because its credentials were rejected.
 */
public class AuthenticationException extends SessionException {

    private static final long serialVersionUID = -5472916351066843285L;

    /**
     * Constructor.
     */
    public AuthenticationException() {
        this("The session failed to authenticate");
    }

    /**
     * Constructor.
     *
     * @param message the exception details
     */
    public AuthenticationException(String message) {
        super(message);
    }

    /**
     * Constructor.
     *
     * @param message the exception details
     * @param cause the cause
     */
    public AuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
