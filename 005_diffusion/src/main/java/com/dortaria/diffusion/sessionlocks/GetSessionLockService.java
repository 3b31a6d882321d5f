package com.dortaria.diffusion.sessionlocks;

import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.commands.sessionlocks.GetSessionLockResult;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

/**
 * A {@link CommandService} to obtain details for a single session lock.
 *
 * <p>
 * This returns the current state of the named {@link com.dortaria.diffusion.client.features.control.clients.ClientControl.SessionLockDetails}.
 * This requires the caller have {@link GlobalPermission#VIEW_SERVER}
 * permission.
 *
 */
public final class GetSessionLockService
    implements CommandService<String, GetSessionLockResult, SessionDescription> {

    // fields

    private static final ImmutableEnumSet VIEW_SERVER_PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.VIEW_SERVER);

    private final ServerSessionLocks theServerSessionLocks;

    /**
     * Constructor.
     *
     * @param serverSessionLocks the server session locks tracker
     */
    public GetSessionLockService(ServerSessionLocks serverSessionLocks) {
        theServerSessionLocks = serverSessionLocks;
    }

    @Override
    @GlobalPermissions(GlobalPermission.VIEW_SERVER)
    public void onRequest(
        SessionDescription session,
        String lockName,
        ServiceCallback<GetSessionLockResult> callback) {
        // This explicit VIEW_SERVER check runs before any lock state is read, alongside the
        // annotation on this method.
        AccessControl.check(VIEW_SERVER_PERMISSIONS);

        // This is null when no lock with this name is registered.
        ClientControl.SessionLockDetails details = theServerSessionLocks.getLockDetails(lockName);
        // An unknown lock name is answered with the NONE result rather than a null response, so
        // callers always get a result object.
        callback.respond(
            details != null ? new GetSessionLockResult(details)
                : GetSessionLockResult.NONE
        );
    }

    @Override
    public String toString() {
        // getClass is safe here because the class is final, so the runtime class is always this
        // one.
        return getClass().getSimpleName();
    }
}
