package com.dortaria.diffusion.client.session.impl;

import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.SessionEstablishmentException;
import org.picocontainer.Startable;

import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Tracks reverse sessions.
 */
@ThreadSafe
public final class OutboundSessions implements Startable {

    /**
     * Sessions that have been opened and have not yet closed.
     */
    @GuardedBy("itself")
    private final Set<InternalSession> sessions = new HashSet<>();

    /**
     * {@code true} if this class has been stopped.
     */
    @GuardedBy("sessions")
    private boolean stopped;

    /**
     * Constructor.
     */
    public OutboundSessions() {
        this.stopped = false;
    }

    /**
     * Add a session to the list.
     *
     * @param session the {@link InternalSession} to add.
     */
    void add(InternalSession session) {
        // The lock is held while checking stopped and adding, so no session can slip in after
        // stop() has copied the set. A session arriving too late is closed here before the
        // exception, so the caller is not left holding an open session that nothing tracks.
        synchronized (sessions) {
            if (stopped) {
                session.close();
                throw new SessionEstablishmentException(
                    "Global dependencies not started");
            }

            sessions.add(session);
        }
    }

    /**
     * Remove a session from the list.
     *
     * @param session the {@link InternalSession} to remove.
     */
    void remove(InternalSession session) {
        synchronized (sessions) {
            // After stop() the set has already been cleared, so removals are skipped; sessions
            // closed by stop() may call back here.
            if (!stopped) {
                sessions.remove(session);
            }
        }
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
        Set<InternalSession> toClose;

        synchronized (sessions) {
            stopped = true;

            // close all managed sessions
            toClose = new HashSet<>(sessions);
            sessions.clear();
        }

        for (InternalSession session : toClose) {
            session.close();
        }
    }
}
