package com.dortaria.diffusion.client.features.impl;

import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;

import net.jcip.annotations.Immutable;

/**
 * Common parts of {@link Feature} implementations.
 */
@Immutable
public abstract class AbstractFeature {

    /**
     * The public session handed out by getSession. Nothing here checks whether it is closed.
     */
    private final Session session;

    /**
     * Subclasses reach this through internalSession(), which checks for closure first. Only
     * getProtocolVersion and toString read it directly.
     */
    private final InternalSession internalSession;

    /**
     * Constructor.
     * @param session the Session
     * @param internalSession the InternalSession
     */
    protected AbstractFeature(Session session, InternalSession internalSession) {
        this.session = session;
        this.internalSession = internalSession;
    }

    /**
     * @return the Session
     */
    public final Session getSession() {
        return session;
    }

    /**
     * Get the session to check that it is connected.
     * 
     * @return the InternalSession
     * @throws SessionClosedException if the session is not connected
     */
    protected final InternalSession internalSession() throws SessionClosedException {
        // Every feature call that goes through here fails with SessionClosedException before any
        // command is built or sent.
        internalSession.checkNotClosed();
        return internalSession;
    }

    /**
     * Get the protocol version of the connected session.
     *
     * @return the protocol version
     */
    protected final ProtocolVersion getProtocolVersion() {
        // Unlike internalSession(), this does no closed check, so it can still be read after the
        // session ends.
        return internalSession.getProtocolVersion();
    }

    /**
     * Returns a reference to the object if {@code object} is not {@code
     * null}, throws an {@code IllegalArgumentException} with the given
     * {@code message} if it is {@code null}.
     *
     * @param <T> the type of object to be checked
     * @param object the object reference
     * @param message detail message to be used in the event that a
     *        {@code IllegalArgumentException} is thrown
     * @return {@code object} if not {@code null}
     * @throws IllegalArgumentException if {@code object} is {@code null}
     */
    public static final <T> T requireNonNull(T object, String message) throws IllegalArgumentException {
        // Throws IllegalArgumentException rather than NullPointerException, to match the
        // exceptions the feature APIs declare for bad arguments.
        if (object == null) {
            throw new IllegalArgumentException(message);
        }
        return object;
    }

    @Override
    public final String toString() {
        // For example "PingsImpl-" followed by the session id. It is final so every feature
        // identifies itself the same way in log output.
        return getClass().getSimpleName() + '-' + internalSession.getSessionId();
    }
}
