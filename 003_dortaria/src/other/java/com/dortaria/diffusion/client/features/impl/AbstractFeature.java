package com.dortaria.diffusion.client.features.impl;

import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;

import net.jcip.annotations.Immutable;

/**
 * Base class for all features.
 */
@Immutable
public abstract class AbstractFeature {

    /**
     * Both references are fixed at construction, which is what allows the class to be marked
     * immutable.
     */
    private final Session session;

    private final InternalSession internalSession;

    /**
     * Constructor
     * 
     * @param session The current session
     * @param internalSession The internal session
     */
    protected AbstractFeature(Session session, InternalSession internalSession) {
        this.session = session;
        this.internalSession = internalSession;
    }

    /**
     * Return the session object.
     * 
     * @return the session
     */
    public final Session getSession() {
        return session;
    }

    /**
     * Return the internal session object.
     * 
     * @return the internal session
     */
    protected final InternalSession getInternalSession() {
        return internalSession;
    }

    /**
     * Final so every feature prints the same way: the simple class name, a hyphen, then the
     * session id, such as "PingsImpl-" followed by the id.
     */
    @Override
    public final String toString() {
        return getClass().getSimpleName() +
                "-" +
                internalSession.getSessionId();
    }

}
