package com.dortaria.diffusion.exceptions;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;

/**
 * Unchecked exception thrown when a thread is interrupted while waiting.
 */
public class DiffusionInterruptedException extends DiffusionRuntimeException {

    private static final long serialVersionUID = 1L;

    public DiffusionInterruptedException() {
        super("Interrupted");
    }

    /**
     * @param cause the interruption
     */
    public DiffusionInterruptedException(InterruptedException cause) {
        super(cause);
    }

    /**
     * Throws a DiffusionInterruptedException if the given IOException signals an interruption
     * other than a socket timeout; otherwise does nothing.
     *
     * @param cause the IO exception
     */
    public static void ioException(IOException cause) {
        if (cause instanceof InterruptedIOException && !(cause instanceof SocketTimeoutException)) {
            throw new DiffusionInterruptedException((InterruptedIOException) cause);
        }
    }

    private DiffusionInterruptedException(InterruptedIOException cause) {
        super("Thread interrupted due to IO exception", cause);
    }
}
