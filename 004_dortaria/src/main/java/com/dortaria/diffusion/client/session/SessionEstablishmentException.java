package com.dortaria.diffusion.client.session;

/** Thrown when a {@link Session} could not be established.
 * 
 */
public class SessionEstablishmentException extends SessionClosedException {

    /** create exception. */
    public SessionEstablishmentException() {
        // Uses the establishment message with no cause.
        this((Throwable) null);
    }

    /** create with cause. */
    public SessionEstablishmentException(Throwable cause) {
        this ("The session failed to be established. No further operations are possible", cause);
    }

    /**
     * Creates an exception with the given description.
     */
    public SessionEstablishmentException(String description) {
        this(description, null);
    }

    /**
     * Create with description and an optional cause.
     * 
     * @param description describe the event
     * @param cause the original cause of this exception, or null
     */
    protected SessionEstablishmentException(String description, Throwable cause) {
        // Calling the protected super constructor replaces the closed message. Callers catching
        // SessionClosedException also catch this.
        super(description, cause);
    }
}
