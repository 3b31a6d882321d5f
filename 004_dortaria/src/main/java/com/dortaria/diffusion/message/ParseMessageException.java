package com.dortaria.diffusion.message;

import com.dortaria.diffusion.io.bytebuffer.serialisation.DeserialisationException;

/**
 * Thrown when a received message cannot be parsed.
 */
public class ParseMessageException extends DeserialisationException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param message the detail message
     */
    public ParseMessageException(String message) {
        super(message);
    }

    /**
     * Constructor.
     *
     * @param message the detail message
     * @param cause the cause
     */
    public ParseMessageException(String message, Throwable cause) {
        super(message, cause);
    }
}
