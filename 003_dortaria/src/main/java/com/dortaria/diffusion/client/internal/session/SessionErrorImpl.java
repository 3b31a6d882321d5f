package com.dortaria.diffusion.client.internal.session;

import com.dortaria.diffusion.client.session.Session;

import net.jcip.annotations.Immutable;

/**
 * A {@link Session.SessionError}: a message, and the failure that caused it if there was one.
 */
@Immutable
public final class SessionErrorImpl implements Session.SessionError {

    private final String theMessage;
    private final Throwable theCause;

    /**
     * Constructor.
     *
     * @param message the message
     */
    public SessionErrorImpl(String message) {
        this(message, null);
    }

    /**
     * Constructor.
     *
     * @param message the message
     * @param cause the failure that caused the error, or null
     */
    public SessionErrorImpl(String message, Throwable cause) {
        theMessage = message;
        theCause = cause;
    }

    @Override
    public String getMessage() {
        return theMessage;
    }

    @Override
    public String toString() {
        return theCause == null ? theMessage : theMessage + ": " + theCause;
    }
}
