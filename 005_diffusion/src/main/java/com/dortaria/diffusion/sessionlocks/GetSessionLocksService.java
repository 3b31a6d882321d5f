package com.dortaria.diffusion.sessionlocks;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.commands.sessionlocks.GetSessionLocksResult;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

/**
 * A {@link CommandService} to obtain details for all session locks.
 *
 * <p>
 * This returns the current state of all registered {@link com.dortaria.diffusion.client.features.control.clients.ClientControl.SessionLockDetails}.
 * This requires the caller have {@link GlobalPermission#VIEW_SERVER}
 * permission.
 *
 */
public final class GetSessionLocksService
    implements CommandService<Void, GetSessionLocksResult, SessionDescription> {

    // fields

    private static final ImmutableEnumSet VIEW_SERVER_PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.VIEW_SERVER);

    private final ServerSessionLocks theServerSessionLocks;

    /**
     * Constructor.
     *
     * @param serverSessionLocks the server session locks tracker
     */
    public GetSessionLocksService(ServerSessionLocks serverSessionLocks) {
        theServerSessionLocks = serverSessionLocks;
    }

    @Override
    @GlobalPermissions(GlobalPermission.VIEW_SERVER)
    public void onRequest(
        SessionDescription session,
        Void command,
        ServiceCallback<GetSessionLocksResult> callback) {
        // The permission is checked before the registry is read, so lock details are gathered only
        // after the check.
        AccessControl.check(VIEW_SERVER_PERMISSIONS);
        // Every lock is returned in one response, as a map keyed by lock name.
        callback.respond(new GetSessionLocksResult(theServerSessionLocks.getAllLockDetails()));
    }

    @Override
    public String toString() {
        // The class is final, so getClass always yields this service's name.
        return getClass().getSimpleName();
    }
}
