/*
 * Handles a command request to remove a named remote server. It checks that the caller holds the
 * CONTROL_SERVER global permission, then hands the removal to the remote server services and binds
 * the resulting future to the callback. The untyped onRequest casts its arguments and delegates to
 * the typed one, so the check runs on both entry points.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

/**
 * Remote service for removing a remote server.
 */
public final class RemoveRemoteServerService implements CommandService {

    /**
     * Permissions required to remove a remote server.
     */
    private static final ImmutableEnumSet REQUIRED_PERMISSIONS = ImmutableEnumSet.of(GlobalPermission.CONTROL_SERVER);

    private final RemoteServerServices theRemoteServerServices;

    public RemoveRemoteServerService(RemoteServerServices remoteServerServices) {
        theRemoteServerServices = remoteServerServices;
    }

    @GlobalPermissions(GlobalPermission.CONTROL_SERVER)
    public void onRequest(
        SessionDescription session,
        String serverName,
        ServiceCallback<Void> callback) {

        // The permission is checked before the removal future is created.
        AccessControl.check(REQUIRED_PERMISSIONS);
        callback.bind(theRemoteServerServices.removeRemoteServer(session, serverName));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    @Override
    @GlobalPermissions(GlobalPermission.CONTROL_SERVER)
    public void onRequest(Object session, Object serverName, ServiceCallback callback) {
        AccessControl.check(REQUIRED_PERMISSIONS);
        // Arguments arrive untyped; the casts expect a SessionDescription and a String, and any
        // other type raises ClassCastException.
        onRequest((SessionDescription) session, (String) serverName, callback);
    }

}
