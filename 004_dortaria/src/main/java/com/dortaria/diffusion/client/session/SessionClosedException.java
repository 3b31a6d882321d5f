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
        // With one argument, null resolves to the Throwable constructor, giving the default
        // message and no cause.
        this(null);
    }

    /**
     * Create the exception.
     * 
     * @param cause the exception that caused this closure
     */
    public SessionClosedException(Throwable cause) {
        // Every public constructor uses this message. Only subclasses can supply another.
        this("The session is closed. No further operations are possible", cause);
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
