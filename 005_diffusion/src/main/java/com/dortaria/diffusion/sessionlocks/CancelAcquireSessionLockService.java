/*
 * Cancels a session's pending lock acquisition by passing the cancellation to the shared
 * ServerSessionLocks registry, then answers the caller with an empty response.
 */
package com.dortaria.diffusion.sessionlocks;

import com.dortaria.diffusion.client.session.impl.SessionLockRequestCancellation;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.command.receiver.CommandService;

/**
 * A {@link CommandService} to cancel acquisition via session lock requests.
 *
 */
public final class CancelAcquireSessionLockService implements CommandService<SessionLockRequestCancellation, Void,
    InternalClient> {

    private final ServerSessionLocks sessionLocks;

    /**
     * Constructor.
     * @param sessionLocks the server session locks tracker.
     */
    public CancelAcquireSessionLockService(ServerSessionLocks sessionLocks) {
        this.sessionLocks = sessionLocks;
    }

    @Override
    public void onRequest(
        InternalClient session,
        SessionLockRequestCancellation request,
        CommandService.ServiceCallback<Void> callback) {
        sessionLocks.cancelRequest(session, request);
        // The reply is null because the result type is Void, and it is sent whenever cancelRequest
        // returns normally. The caller therefore learns nothing about whether a pending request
        // was actually found.
        callback.respond(null);
    }

    @Override
    public String toString() {
        return CancelAcquireSessionLockService.class.getSimpleName();
    }

}
