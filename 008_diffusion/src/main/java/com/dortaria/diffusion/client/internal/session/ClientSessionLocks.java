package com.dortaria.diffusion.client.internal.session;

import com.dortaria.diffusion.client.session.Session.SessionLock;
import com.dortaria.diffusion.client.session.Session.SessionLockScope;

import java.util.concurrent.CompletableFuture;

/**
 * The session locks of one session, as seen by the client.
 */
public interface ClientSessionLocks {

    /**
     * Request a session lock from the server.
     *
     * @param lockName the name of the lock
     * @param scope the scope of the lock
     * @return a future that completes with the lock once it is acquired; cancelling it withdraws
     *         the request
     */
    CompletableFuture<SessionLock> lock(String lockName, SessionLockScope scope);
}
