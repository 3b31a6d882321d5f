package com.dortaria.diffusion.sessionlocks;

import com.dortaria.diffusion.client.session.impl.SessionLockAcquisition;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.command.receiver.CommandService;

/**
 * A {@link CommandService} to release session locks.
 *
 * <p>
 * This service obtains the session lock request associated with the application-specified value for the lock and
 * removes its registration with the caller's session. If the session held the lock, then it is released. The service
 * returns an immediate {@code true} response if the relationship between the caller's session and the session lock
 * was removed.
 *
 */
public final class ReleaseSessionLockService implements CommandService<SessionLockAcquisition, Boolean,
    InternalClient> {

    private final ServerSessionLocks sessionLocks;

    /**
     * Constructor.
     * @param sessionLocks the server session locks tracker.
     */
    public ReleaseSessionLockService(ServerSessionLocks sessionLocks) {
        this.sessionLocks = sessionLocks;
    }

    @Override
    public void onRequest(
        InternalClient session,
        SessionLockAcquisition request,
        CommandService.ServiceCallback<Boolean> callback) {
        // Unlike acquisition, this replies at once with the registry's answer. False means the
        // token's lock was not acquired by this session and then released.
        callback.respond(sessionLocks.releaseLock(session, request));
    }

    @Override
    public String toString() {
        // The name comes from the class literal, so it is the same for every instance.
        return ReleaseSessionLockService.class.getSimpleName();
    }
}
