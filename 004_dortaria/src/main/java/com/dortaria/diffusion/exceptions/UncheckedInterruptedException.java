package com.dortaria.diffusion.exceptions;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;

/**
 * To be thrown when the current thread is interrupted.
 *
 */
public class UncheckedInterruptedException extends UncheckedDiffusionException {

    private static final long serialVersionUID = 824310831336558206L;

    /**
     * Constructor.
     *
     * @param iCause the cause
     */
    public UncheckedInterruptedException(InterruptedException iCause) {
        super("Thread interrupted", iCause);
    }

    /**
     * Constructor.
     */
    public UncheckedInterruptedException() {
        // The cast picks the public InterruptedException constructor. A bare null would be
        // ambiguous with the private InterruptedIOException one.
        this((InterruptedException) null);
    }

    /**
     * Reached only through ioException.
     */
    private UncheckedInterruptedException(InterruptedIOException iCause) {
        super("Thread interrupted due to IO exception", iCause);
    }

    /**
     * Throws an UncheckedInterruptedException if the given IOException (generally from a socket)
     * signals an interruption other than a socket timeout; otherwise does nothing.
     *
     * @param iCause the cause (generally from a Socket)
     */
    public static void ioException(IOException iCause) {
        // SocketTimeoutException is itself an InterruptedIOException, so it is excluded
        // explicitly. Timeouts and every other IOException return normally.
        if (iCause instanceof InterruptedIOException
            && ! (iCause instanceof SocketTimeoutException)) {
            throw new UncheckedInterruptedException((InterruptedIOException) iCause);
        }
    }
}
