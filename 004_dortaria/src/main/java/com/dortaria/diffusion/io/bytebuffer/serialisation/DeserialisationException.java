package com.dortaria.diffusion.io.bytebuffer.serialisation;

import java.io.IOException;

/**
 * Thrown when serialised data in a buffer cannot be read.
 */
public class DeserialisationException extends IOException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param message the detail message
     */
    public DeserialisationException(String message) {
        super(message);
    }

    /**
     * Constructor.
     *
     * @param message the detail message
     * @param cause the cause
     */
    public DeserialisationException(String message, Throwable cause) {
        super(message, cause);
    }

}
