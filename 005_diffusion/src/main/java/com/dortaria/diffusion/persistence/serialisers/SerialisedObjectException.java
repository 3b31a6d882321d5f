package com.dortaria.diffusion.persistence.serialisers;

import com.dortaria.diffusion.exceptions.CheckedDiffusionException;

/**
 * Exception thrown when there is an error de-serialising an object.
 *
 */
public final class SerialisedObjectException extends CheckedDiffusionException {

    /**
     * A fixed serialVersionUID keeps the Java-serialised form of this exception stable when the
     * class is recompiled.
     */
    private static final long serialVersionUID = 7276605281964914496L;

    /**
     * Constructor.
     *
     * @param message     The message
     * @param cause       The cause of the exception
     */
    public SerialisedObjectException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructor.
     *
     * @param message     The message
     */
    public SerialisedObjectException(String message) {
        // Used where there is no underlying exception, such as a permission failure while
        // restoring a topic view.
        super(message);
    }
}
