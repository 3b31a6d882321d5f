package com.dortaria.diffusion.utils;

import java.io.EOFException;
import java.io.IOException;

/**
 * General exception utilities.
 *
 */
public final class Exceptions {

    private Exceptions() {
    }

    /**
     * Indicates whether a Throwable contains an instance of the specified class within
     * its exception hierarchy.
     *
     * @param t The exception to be examined
     * @param exceptionClass Class to look for in the exception hierarchy
     * @return <code>true</code> if the instance is found <code>false</code> otherwise
     */
    public static boolean containsInstanceOf(
        Throwable t, Class<? extends Throwable> exceptionClass) {
        return firstInstanceOf(t, exceptionClass) != null;
    }

    /**
     * Find an exception object in the exception hierarchy that is an instance
     * of the specified class.
     *
     * @param <T> return type parameter
     * @param throwable     root exception
     * @param exceptionClass
     *        class of exception to look for
     * @return exception in hierarchy that matches the class, or
     *         {@code null} if not found.
     */
    private static <T extends Throwable> T firstInstanceOf(
        Throwable throwable, Class<T> exceptionClass) {
        // The walk starts at the throwable itself, so the top-level exception also counts. A null
        // input returns null.
        for (Throwable t = throwable; t != null; t = t.getCause()) {
            if (exceptionClass.isInstance(t)) {
                return exceptionClass.cast(t);
            }
        }
        return null;
    }

    /**
     * Message prefixes that mark a connection closed by the other side.
     */
    private static final String IO_REMOTE_CLOSE =
        "An existing connection was forcibly closed by the remote host";
    private static final String IO_CONNECTION_RESET =
        "Connection reset by peer";
    private static final String IO_BROKEN_PIPE = "Broken pipe";

    /**
     * Check whether the exception may be acted upon as a regular close, for example
     * when a session is being closed normally or fails because the the remote client
     * has closed the connection.
     * <P/>
     * This method looks for specific exception types and patterns.
     * <P/>
     * Note: unless the cause is an {@link EOFException}, this will never return
     * <code>true</code> if {@link Exception#getMessage()} is {@code null}.
     *
     * @param throwable
     *        the object to check
     * @return {@code true} if it's an regular type
     */
    public static boolean isAcceptableClose(Throwable throwable) {
        return acceptableCloseDescription(throwable) != null;
    }


    /**
     * Determine if this would be an acceptable close and return a descriptive string if true.
     *
     * @param throwable the object to check
     * @return A description of the reason for the close or null if it's not an acceptable close
     */
    public static String acceptableCloseDescription(Throwable throwable) {
        // Only the first IOException in the cause chain is examined. A deeper one is ignored even
        // if its message would match.
        final Throwable ioCause = firstInstanceOf(throwable, IOException.class);
        if (ioCause == null) {
            return null;
        }
        // EOF is accepted whatever its message, including null.
        if (ioCause instanceof EOFException) {
            return "EOF";
        }
        final String message = ioCause.getMessage();
        if (message != null) {
            // Messages are matched by prefix, so text after the standard wording is still
            // accepted. The description returned is the matched prefix, not the full message.
            if (message.startsWith(IO_BROKEN_PIPE)) {
                return IO_BROKEN_PIPE;
            }
            else if (message.startsWith(IO_CONNECTION_RESET)) {
                return IO_CONNECTION_RESET;
            }
            else if (message.startsWith(IO_REMOTE_CLOSE)) {
                return IO_REMOTE_CLOSE;
            }
        }
        return null;
    }
}
