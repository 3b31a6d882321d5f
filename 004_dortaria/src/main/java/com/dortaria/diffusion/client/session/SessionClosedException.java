package com.dortaria.diffusion.client.session;

/** Thrown when it is not possible to communicate with the server because the session is
 * closed.
 *
 */
@SuppressWarnings("serial")
public class SessionClosedException extends SessionException {

    /**
     * Create the exception.
     */
    public SessionClosedException() {
        // The null is cast to the Throwable constructor, giving the default message and no cause.
        this((Throwable) null);
    }

    /**
     * Create the exception.
     * 
     * @param cause the exception that caused this closure
     */
    public SessionClosedException(Throwable cause) {
        // The default message; the description constructor supplies another.
        this("The session is closed. No further operations are possible", cause);
    }

    /**
     * Create the exception.
     *
     * @param description Description of cause, or special state.
     */
    public SessionClosedException(String description) {
        this(description, null);
    }

    /**
     * Create the exception.
     *
     * @param description Description of cause, or special state.
     * @param cause Throwable which is root cause of problem, if any, or null if no underlying cause.
     */
    protected SessionClosedException(String description, Throwable cause) {
        super(description, cause);
    }
}
