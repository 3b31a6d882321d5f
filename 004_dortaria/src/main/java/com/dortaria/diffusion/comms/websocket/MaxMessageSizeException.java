package com.dortaria.diffusion.comms.websocket;

import com.dortaria.diffusion.io.bytebuffer.serialisation.DeserialisationException;

/**
 * Thrown when received data exceeds the configured maximum message size.
 */
public final class MaxMessageSizeException extends DeserialisationException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param message the detail message
     */
    public MaxMessageSizeException(String message) {
        super(message);
    }

    /**
     * Create an exception that is logged with its message alone: a too large
     * message is a fault of the sender, so the stack trace is left empty.
     *
     * @param message the detail message
     * @return the exception
     */
    public static MaxMessageSizeException logWithoutStackTrace(String message) {
        final MaxMessageSizeException exception = new MaxMessageSizeException(message);
        exception.setStackTrace(new StackTraceElement[0]);
        return exception;
    }
}
