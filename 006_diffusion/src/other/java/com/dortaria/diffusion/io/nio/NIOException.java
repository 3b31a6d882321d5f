package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.io.InputOutputException;

/**
 * IO exception which is raised when there is a unrecoverable error with the
 * channel.
 *
 */
public class NIOException extends InputOutputException {

    /** Serialisation version. */
    private static final long serialVersionUID = -5227871905410728132L;

    /**
     * Creates a new instance.
     *
     * @param message
     *            the detail message.
     * @param cause
     *            the cause.
     */
    public NIOException(String message, Throwable cause) {
        // Passes straight to InputOutputException; catching this type singles out unrecoverable
        // channel errors.
        super(message, cause);
    }

    /**
     * Creates a new instance.
     *
     * @param message
     *            the message.
     */
    public NIOException(String message) {
        super(message);
    }

}
