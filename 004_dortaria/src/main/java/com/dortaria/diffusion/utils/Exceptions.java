package com.dortaria.diffusion.utils;

import java.io.EOFException;
import java.io.IOException;
import java.net.BindException;

/**
 * Very very fragile. Beware!
 *
 */
public final class Exceptions {

    /**
     * Matched as prefixes of IOException messages. A message with different wording or language is
     * not recognised.
     */
    private static final String[] ACCEPTABLE_CLOSE_DESCRIPTIONS = new String[] {
        "An existing connection was forcibly closed by the remote host",
        "Connection reset by peer",
        "Broken pipe",
        "An established connection was aborted by the software in your host machine"
    };

    private Exceptions() {
    }

    /**
     * @param t the throwable to describe
     * @param includeCauses whether to add the description of each cause
     * @return the class and message of the throwable, followed by those of its causes if asked
     */
    public static String getFullExceptionMessage(Throwable t, boolean includeCauses) {
        StringBuilder message = new StringBuilder(t.toString());
        Throwable cause = t.getCause();
        while (includeCauses && cause != null && cause != t) {
            message.append("\nCaused by: ").append(cause);
            t = cause;
            cause = cause.getCause();
        }
        return message.toString();
    }

    /**
     * @param t the throwable to examine
     * @param exceptionClass class to look for
     * @return true iff the Throwable or any of its causes is an instance of exceptionClass
     */
    public static boolean containsInstanceOf(Throwable t, Class<? extends Throwable> exceptionClass) {
        return firstInstanceOf(t, exceptionClass) != null;
    }

    private static <T extends Throwable> T firstInstanceOf(Throwable throwable, Class<T> exceptionClass) {
        // Walks the cause chain starting with the throwable itself. A null input gives null, so
        // containsInstanceOf returns false.
        for (Throwable t = throwable; t != null; t = t.getCause()) {
            if (exceptionClass.isInstance(t)) {
                return exceptionClass.cast(t);
            }
        }

        return null;
    }

    /**
     * @param throwable to examine
     * @return true iff the Throwable or any of its causes is a {@link BindException}, as when a
     * port is already in use
     */
    public static boolean isBindException(Throwable throwable) {
        return containsInstanceOf(throwable, BindException.class);
    }

    /**
     * @param throwable to examine
     * @return true iff the Throwable or any of its causes is an {@link EOFException}
     */
    public static boolean isEOF(Throwable throwable) {
        return containsInstanceOf(throwable, EOFException.class);
    }

    /**
     * @param throwable to examine
     * @return true iff connection issue that could have happened without any bugs
     */
    public static boolean isAcceptableClose(Throwable throwable) {
        return acceptableCloseDescription(throwable) != null;
    }

    /**
     * @param cause to examine
     * @return null for no known benign reason, otherwise a description of the issue and why it should not
     * worry us.
     */
    public static String acceptableCloseDescription(Throwable cause) {
        // Only the first IOException in the chain is examined. Any later one is ignored.
        Throwable ioCause = firstInstanceOf(cause, IOException.class);

        if (ioCause == null) {
            return null;
        } else if (ioCause instanceof EOFException) {
            return "EOF";
        }

        String message = ioCause.getMessage();
        if (message != null) {
            for (String acceptable : ACCEPTABLE_CLOSE_DESCRIPTIONS) {
                // A prefix match lets messages with extra trailing detail still count. The full
                // message is returned as the description.
                if (message.startsWith(acceptable)) {
                    return message;
                }
            }
        }
        return null;

    }

}
