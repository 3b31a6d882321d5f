package com.dortaria.diffusion.client.session;

/**
 * Base class for runtime exceptions raised by session operations.
 *
 */
public abstract class SessionException extends RuntimeException {
    /**
     * A fixed serial version keeps serialized forms of subclasses compatible with this base class.
     */
    private static final long serialVersionUID = 4656998400937006125L;

    /**
     * Creates a generic exception.
     */
    protected SessionException() {
        // The class is abstract and unchecked, so callers are never forced to catch session
        // exceptions.
        super();
    }

    /**
     * Creates a {@link SessionException} with given description.
     */
    protected SessionException(String description) {
        super(description);
    }

    /**
     * Creates a {@link SessionException} with the supplied cause.
     */
    protected SessionException(Throwable cause) {
        super(cause);
    }

    /**
     * Creates a {@link SessionException} with given description and the
     * supplied cause.
     */
    protected SessionException(String description, Throwable cause) {
        super(description, cause);
    }

}
