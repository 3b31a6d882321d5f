/*
 * Adapts a user Session.Listener to the internal session listener interface. Each internal state
 * change is passed to the user listener together with the public Session given at construction,
 * not the internal one. A throwable from the listener is logged and reported to the internal
 * session's error handler. Exceptions stop there, while other throwables such as Error are
 * rethrown after reporting. Equality and hash code come from the wrapped listener, so two adapters
 * around equal listeners compare equal.
 */
package com.dortaria.diffusion.client.session.impl;

import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.internal.session.SessionErrorImpl;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import org.slf4j.Logger;

/**
 * A wrapper to decorate SessionListener calls
 */
final class SessionListenerAdapter implements InternalSession.InternalSessionListener {

    private static final Logger LOG = I18nLogger.getLogger(SessionListenerAdapter.class);

    /**
     * The Session.
     */
    private final Session session;

    /**
     * The session listener.
     */
    private final Session.Listener sessionListener;

    /**
     * Constructor.
     * 
     * @param session The session passed to the listener
     * @param sessionListener The listener to decorate
     */
    SessionListenerAdapter(Session session, Session.Listener sessionListener) {
        this.session = session;
        this.sessionListener = sessionListener;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dortaria.diffusion.client.internal.session.InternalSession.InternalSessionListener#onSessionEvent(
     * com.dortaria.diffusion.client.internal.session.InternalSession,com.dortaria.diffusion.client.session.Session.State,
     * com.dortaria.diffusion.client.session.Session.State)
     */
    @Override
    public void onSessionEvent(
            InternalSession internalSession,
            Session.State oldState,
            Session.State newState) {
        try {
            // The listener sees the public session stored at construction; the internalSession
            // argument is used only for error reporting.
            sessionListener.onSessionStateChanged(session, oldState, newState);
        } catch (final Throwable t) {
            LOG.error("SESSION_LISTENER_EXCEPTION", sessionListener, t);
            // The error is reported before any rethrow, so even an Error from the listener reaches
            // the error handler.
            internalSession.getErrorHandler().notifyError(
                    new SessionErrorImpl(t.toString(), t));
            // An Exception is swallowed here and the method returns normally; only Error and other
            // non-Exception throwables propagate to the caller.
            if (!(t instanceof Exception)) {
                throw t;
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Hashing matches equals, which also compares only the wrapped listener.
        return sessionListener.hashCode();
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // This is an exact class match, so an adapter never equals the bare listener it wraps.
        if (o == null || !o.getClass().equals(SessionListenerAdapter.class)) {
            return false;
        }
        SessionListenerAdapter other = (SessionListenerAdapter) o;
        return sessionListener.equals(other.sessionListener);
    }
}
