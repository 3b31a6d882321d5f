/*
 * Answers whether a given acquisition still holds a named session lock by fetching the lock's
 * current details from the server's registry and comparing their sequence with the one asked
 * about.
 */
package com.dortaria.diffusion.sessionlocks;

import com.dortaria.diffusion.client.features.control.clients.ClientControl;

/**
 * {@link SessionLockQueries} answered from the server's session lock registry.
 */
public final class SessionLockQueriesImpl implements SessionLockQueries {

    private final ServerSessionLocks theServerSessionLocks;

    /**
     * Constructor.
     *
     * @param serverSessionLocks the server session locks tracker
     */
    public SessionLockQueriesImpl(ServerSessionLocks serverSessionLocks) {
        theServerSessionLocks = serverSessionLocks;
    }

    @Override
    public boolean isCurrentLockSequence(String name, long sequence) {
        final ClientControl.SessionLockDetails details =
            theServerSessionLocks.getLockDetails(name);
        // False when the registry returns no details for the name; otherwise true only on an exact
        // match, so with the lock held at sequence 5 a query for 4 gives false.
        return details != null && details.sequence() == sequence;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
