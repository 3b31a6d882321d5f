package com.dortaria.diffusion.sessionlocks;

import com.dortaria.diffusion.client.session.impl.SessionLockAcquisition;
import com.dortaria.diffusion.client.session.impl.SessionLockRequest;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.command.receiver.CommandService;

/**
 * A {@link CommandService} to acquire session locks.
 *
 * <p>
 * This service obtains the session lock request associated with the given lock and
 * registers it with the caller's session. If it is successfully acquired by the
 * requesting session then a {@link com.dortaria.diffusion.client.session.impl.SessionLockAcquisition} is
 * returned that may be used to later release the lock.
 *
 */
public final class AcquireSessionLockService implements CommandService<SessionLockRequest,
    SessionLockAcquisition, InternalClient> {

    private final ServerSessionLocks sessionLocks;

    /**
     * Constructor.
     * @param sessionLocks the server session locks tracker.
     */
    public AcquireSessionLockService(ServerSessionLocks sessionLocks) {
        this.sessionLocks = sessionLocks;
    }

    @Override
    public void onRequest(
        InternalClient session,
        SessionLockRequest request,
        CommandService.ServiceCallback<SessionLockAcquisition> callback) {
        // This method does not reply itself. The reply goes through the callback from
        // sessionLocks, carrying the acquisition token for a later release.
        sessionLocks.acquireLock(session, request, callback);
    }

    @Override
    public String toString() {
        // Uses the class literal, so the name is fixed regardless of the runtime class.
        return AcquireSessionLockService.class.getSimpleName();
    }
}
